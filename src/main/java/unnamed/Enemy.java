/*
 * Represents one board piece that can be drawn and popped. The constructor rolls a random variant
 * from GameState.random and sets how many frames the pop animation lasts for the given type code.
 * While alive, render draws an idle sprite chosen by type, walled flag, variant and, for type 108,
 * the charge state. After pop it steps through the pop animation instead, one frame per call.
 * setCharged only stores state that render reads, and every sprite and offset table comes from
 * GameState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy {
   /**
    * Pixel position passed straight to each sprite draw; render adds the pop offset tables to it.
    */
   public int x;
   public int y;
   char type;
   boolean alive;
   public int column;
   public int row;
   public int distance;
   /**
    * Walled pieces use different idle sprites for most types, and pop skips their animation so
    * they vanish at once.
    */
   boolean walled;
   /**
    * Always 1 to 4 after construction; only type 49 uses it to pick a sprite.
    */
   private int variant;
   private boolean popping;
   private int animFrame;
   /**
    * Number of render calls the pop animation lasts; stays 2 unless the constructor sets a
    * type-specific value.
    */
   private int animLength = 2;
   /**
    * Read only for type 108, together with hitSide, to pick the charged sprite.
    */
   private boolean charged;
   private int hitSide;

   public Enemy(int x, int y, char type) {
      this.x = x;
      this.y = y;
      this.type = type;
      this.alive = true;
      // nextInt() % 13 lies in -12..12, so the absolute value is 0..12 with each value equally
      // likely. The ranges below give variants 1, 2 and 4 a 3-in-13 chance and variant 3 a 4-in-13
      // chance; a roll of 7 becomes 3.
      this.variant = Math.abs(GameState.random.nextInt() % 13);
      if(this.variant < 3) {
         this.variant = 1;
      } else if(this.variant < 6) {
         this.variant = 2;
      } else if(this.variant < 10) {
         this.variant = 3;
      } else {
         this.variant = 4;
      }

      // Types 51, 57 and 56 animate for 10 frames, 53 and 54 for 8, and 106 for 4; every other
      // type keeps the default of 2.
      if(type != 51 && type != 57 && type != 56) {
         if(type == 53) {
            this.animLength = 8;
            return;
         }

         if(type == 106) {
            this.animLength = 4;
            return;
         }

         if(type == 54) {
            this.animLength = 8;
            return;
         }
      } else {
         this.animLength = 10;
      }

   }

   /**
    * The tile stops counting as alive here, but plays its pop animation unless it is type 107
    * or 108 or is walled.
    */
   public final void pop() {
      // alive turns false even when no animation follows, and calling pop again on an animating
      // piece restarts it at frame 0.
      this.alive = false;
      // With popping left false, render's visibility test fails on the next call, so these pieces
      // disappear without animating.
      if(this.type != 107 && this.type != 108 && !this.walled) {
         this.popping = true;
         this.animFrame = 0;
      }
   }

   public final void render(Graphics graphics) {
      // After alive turns false, the enemy is still drawn until its pop animation has run
      // animLength frames.
      if(this.alive || this.popping && this.animFrame < this.animLength) {
         int drawX = this.x;
         int drawY = this.y;
         // Each popping call draws at most two layers for the current animFrame: a burst for
         // frames 0 and 1, then a type-specific layer. Frames with nothing to draw still count
         // toward animLength, so type 53 draws in frames 0 to 3 and shows nothing in frames 4 to
         // 7.
         if(this.popping) {
            // Type 106 uses its own burst sprites and offsets; every other type uses tile sprites
            // 13 and 14 with the shared popOffsets.
            if(this.type == 106) {
               if(this.animFrame == 0) {
                  GameState.popSprites[0].draw(graphics, drawX + GameState.popJOffsetsX[this.animFrame], drawY + GameState.popJOffsetsY[this.animFrame], 0);
               } else if(this.animFrame == 1) {
                  GameState.popSprites[1].draw(graphics, drawX + GameState.popJOffsetsX[this.animFrame], drawY + GameState.popJOffsetsY[this.animFrame], 0);
               }
            } else if(this.animFrame == 0) {
               GameState.tileSprites[13].draw(graphics, drawX + GameState.popOffsetsX[this.animFrame], drawY + GameState.popOffsetsY[this.animFrame], 0);
            } else if(this.animFrame == 1) {
               GameState.tileSprites[14].draw(graphics, drawX + GameState.popOffsetsX[this.animFrame], drawY + GameState.popOffsetsY[this.animFrame], 0);
            }

            if(this.type == 53) {
               switch(this.animFrame) {
               case 0:
                  GameState.popSprites[2].draw(graphics, drawX + GameState.pop5OffsetsX[this.animFrame], drawY + GameState.pop5OffsetsY[this.animFrame], 0);
                  break;
               case 1:
                  GameState.popSprites[3].draw(graphics, drawX + GameState.pop5OffsetsX[this.animFrame], drawY + GameState.pop5OffsetsY[this.animFrame], 0);
                  break;
               case 2:
                  GameState.popSprites[4].draw(graphics, drawX + GameState.pop5OffsetsX[this.animFrame], drawY + GameState.pop5OffsetsY[this.animFrame], 0);
                  break;
               case 3:
                  GameState.popSprites[5].draw(graphics, drawX + GameState.pop5OffsetsX[this.animFrame], drawY + GameState.pop5OffsetsY[this.animFrame], 0);
               }
            } else if((this.type == 51 || this.type == 57 || this.type == 56) && this.animFrame >= 4) {
               if(this.type == 51) {
                  GameState.tileSprites[29].draw(graphics, drawX + GameState.pop3OffsetsX[0], drawY + GameState.pop3OffsetsY[0], 0);
               } else if(this.type == 57) {
                  GameState.tileSprites[27].draw(graphics, drawX + GameState.pop9OffsetsX[0], drawY + GameState.pop9OffsetsY[0], 0);
               } else if(this.type == 56) {
                  GameState.tileSprites[26].draw(graphics, drawX + GameState.pop8OffsetsX[0], drawY + GameState.pop8OffsetsY[0], 0);
               }
            } else if(this.type == 54) {
               // Type 54 adds its layer only in frames 2 to 4; subtracting 2 maps them to offset
               // entries 0 to 2.
               switch(this.animFrame) {
               case 2:
                  GameState.popSprites[6].draw(graphics, drawX + GameState.pop6OffsetsX[this.animFrame - 2], drawY + GameState.pop6OffsetsY[this.animFrame - 2], 0);
                  break;
               case 3:
                  GameState.popSprites[7].draw(graphics, drawX + GameState.pop6OffsetsX[this.animFrame - 2], drawY + GameState.pop6OffsetsY[this.animFrame - 2], 0);
                  break;
               case 4:
                  GameState.popSprites[8].draw(graphics, drawX + GameState.pop6OffsetsX[this.animFrame - 2], drawY + GameState.pop6OffsetsY[this.animFrame - 2], 0);
               }
            }

            // The counter advances inside render, so the animation lengths above count render
            // calls, not elapsed time.
            ++this.animFrame;
         } else {
            // Idle drawing is reached only while alive; a type without a case here draws nothing.
            switch(this.type) {
            case 49:
               // Walled and open pieces of type 49 each have four sprites, one per variant.
               if(this.walled) {
                  if(this.variant == 1) {
                     GameState.tileSprites[8].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 2) {
                     GameState.tileSprites[3].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 3) {
                     GameState.tileSprites[7].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 4) {
                     GameState.tileSprites[12].draw(graphics, drawX, drawY, 0);
                     return;
                  }
               } else {
                  if(this.variant == 1) {
                     GameState.tileSprites[21].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 2) {
                     GameState.tileSprites[19].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 3) {
                     GameState.tileSprites[20].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 4) {
                     GameState.tileSprites[22].draw(graphics, drawX, drawY, 0);
                     return;
                  }
               }
               break;
            case 50:
               if(this.walled) {
                  GameState.tileSprites[10].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.tileSprites[24].draw(graphics, drawX, drawY, 0);
               return;
            case 51:
               if(this.walled) {
                  GameState.tileSprites[6].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.tileSprites[17].draw(graphics, drawX, drawY, 0);
               return;
            case 53:
               if(this.walled) {
                  GameState.tileSprites[4].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.tileSprites[15].draw(graphics, drawX, drawY, 0);
               return;
            // Types 54, 106 and 107 draw the same sprite whether walled or not.
            case 54:
               GameState.tileSprites[18].draw(graphics, drawX, drawY, 0);
               return;
            case 56:
               if(this.walled) {
                  GameState.tileSprites[5].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.tileSprites[16].draw(graphics, drawX, drawY, 0);
               return;
            case 57:
               if(this.walled) {
                  GameState.tileSprites[11].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.tileSprites[25].draw(graphics, drawX, drawY, 0);
               break;
            case 97:
               if(this.walled) {
                  GameState.tileSprites[9].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.tileSprites[23].draw(graphics, drawX, drawY, 0);
               return;
            case 106:
               GameState.tileSprites[1].draw(graphics, drawX, drawY, 0);
               return;
            case 107:
               GameState.tileSprites[2].draw(graphics, drawX, drawY, 0);
               return;
            case 108:
               // Hit sides map to frames out of order: side 3 (top) uses frame 20 and side 2 (right)
               // uses frame 21.
               if(this.charged) {
                  // A hitSide outside 1 to 4 draws nothing while charged.
                  if(this.hitSide == 1) {
                     GameState.arrowSprites[19].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.hitSide == 3) {
                     GameState.arrowSprites[20].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.hitSide == 2) {
                     GameState.arrowSprites[21].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.hitSide == 4) {
                     GameState.arrowSprites[22].draw(graphics, drawX, drawY, 0);
                     return;
                  }
               } else {
                  GameState.tileSprites[0].draw(graphics, drawX, drawY, 0);
               }
            }
         }
      }

   }

   /**
    * Stores the state render uses for type 108 only; nothing here checks the range of hitSide.
    */
   public final void setCharged(boolean charged, int hitSide) {
      this.charged = charged;
      this.hitSide = hitSide;
   }
}
