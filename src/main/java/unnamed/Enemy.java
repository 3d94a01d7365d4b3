package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy {
   public int x;
   public int y;
   char type;
   boolean alive;
   public int column;
   public int row;
   public int distance;
   boolean enraged;
   private int variant;
   private boolean attacking;
   private int animFrame;
   private int animLength = 2;
   private boolean charged;
   private int chargeLevel;

   public Enemy(int x, int y, char type) {
      this.x = x;
      this.y = y;
      this.type = type;
      this.alive = true;
      // The remainder spans -12 to 12, so the absolute value is 0 to 12, which maps to variants 1
      // to 4 with weights 3, 3, 4 and 3.
      this.variant = (short)Math.abs((short)(GameState.random.nextInt() % 13));
      if(this.variant < 3) {
         this.variant = 1;
      } else if(this.variant < 6) {
         this.variant = 2;
      } else if(this.variant < 10) {
         this.variant = 3;
      } else {
         this.variant = 4;
      }

      // Types 51, 56 and 57 play 10 frames, types 53 and 54 play 8, type 106 plays 4, and all
      // others keep 2.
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
    * The enemy stops counting as alive here, but plays an attack animation unless it is type 107
    * or 108 or is enraged.
    */
   public final void startAttack() {
      this.alive = false;
      if(this.type != 107 && this.type != 108 && !this.enraged) {
         this.attacking = true;
         this.animFrame = 0;
      }
   }

   public final void render(Graphics graphics) {
      // After alive turns false, the enemy is still drawn until its attack animation has run
      // animLength frames.
      if(this.alive || this.attacking && this.animFrame < this.animLength) {
         int drawX = this.x;
         int drawY = this.y;
         if(this.attacking) {
            if(this.type == 106) {
               if(this.animFrame == 0) {
                  GameState.upgradeTypes[0].draw(graphics, drawX + GameState.pathOffsetsC[this.animFrame], drawY + GameState.pathOffsetsD[this.animFrame], 0);
               } else if(this.animFrame == 1) {
                  GameState.upgradeTypes[1].draw(graphics, drawX + GameState.pathOffsetsC[this.animFrame], drawY + GameState.pathOffsetsD[this.animFrame], 0);
               }
            } else if(this.animFrame == 0) {
               GameState.towerTypes[13].draw(graphics, drawX + GameState.dartOffsetsA[this.animFrame], drawY + GameState.dartOffsetsB[this.animFrame], 0);
            } else if(this.animFrame == 1) {
               GameState.towerTypes[14].draw(graphics, drawX + GameState.dartOffsetsA[this.animFrame], drawY + GameState.dartOffsetsB[this.animFrame], 0);
            }

            if(this.type == 53) {
               switch(this.animFrame) {
               case 0:
                  GameState.upgradeTypes[2].draw(graphics, drawX + GameState.pathOffsetsA[this.animFrame], drawY + GameState.pathOffsetsB[this.animFrame], 0);
                  break;
               case 1:
                  GameState.upgradeTypes[3].draw(graphics, drawX + GameState.pathOffsetsA[this.animFrame], drawY + GameState.pathOffsetsB[this.animFrame], 0);
                  break;
               case 2:
                  GameState.upgradeTypes[4].draw(graphics, drawX + GameState.pathOffsetsA[this.animFrame], drawY + GameState.pathOffsetsB[this.animFrame], 0);
                  break;
               case 3:
                  GameState.upgradeTypes[5].draw(graphics, drawX + GameState.pathOffsetsA[this.animFrame], drawY + GameState.pathOffsetsB[this.animFrame], 0);
               }
            } else if((this.type == 51 || this.type == 57 || this.type == 56) && this.animFrame >= 4) {
               if(this.type == 51) {
                  GameState.towerTypes[29].draw(graphics, drawX + GameState.pathOffsetsE[0], drawY + GameState.pathOffsetsF[0], 0);
               } else if(this.type == 57) {
                  GameState.towerTypes[27].draw(graphics, drawX + GameState.pathOffsetsG[0], drawY + GameState.pathOffsetsH[0], 0);
               } else if(this.type == 56) {
                  GameState.towerTypes[26].draw(graphics, drawX + GameState.pathOffsetsK[0], drawY + GameState.pathOffsetsL[0], 0);
               }
            } else if(this.type == 54) {
               switch(this.animFrame) {
               case 2:
                  // The offset tables are indexed from frame 2, so frames 2 to 4 read entries 0 to
                  // 2.
                  GameState.upgradeTypes[6].draw(graphics, drawX + GameState.pathOffsetsI[this.animFrame - 2], drawY + GameState.pathOffsetsJ[this.animFrame - 2], 0);
                  break;
               case 3:
                  GameState.upgradeTypes[7].draw(graphics, drawX + GameState.pathOffsetsI[this.animFrame - 2], drawY + GameState.pathOffsetsJ[this.animFrame - 2], 0);
                  break;
               case 4:
                  GameState.upgradeTypes[8].draw(graphics, drawX + GameState.pathOffsetsI[this.animFrame - 2], drawY + GameState.pathOffsetsJ[this.animFrame - 2], 0);
               }
            }

            // Each render call advances the animation by one frame, so its speed follows the paint
            // rate.
            ++this.animFrame;
         } else {
            switch(this.type) {
            case 49:
               if(this.enraged) {
                  if(this.variant == 1) {
                     GameState.towerTypes[8].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 2) {
                     GameState.towerTypes[3].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 3) {
                     GameState.towerTypes[7].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 4) {
                     GameState.towerTypes[12].draw(graphics, drawX, drawY, 0);
                     return;
                  }
               } else {
                  if(this.variant == 1) {
                     GameState.towerTypes[21].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 2) {
                     GameState.towerTypes[19].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 3) {
                     GameState.towerTypes[20].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.variant == 4) {
                     GameState.towerTypes[22].draw(graphics, drawX, drawY, 0);
                     return;
                  }
               }
               break;
            case 50:
               if(this.enraged) {
                  GameState.towerTypes[10].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.towerTypes[24].draw(graphics, drawX, drawY, 0);
               return;
            case 51:
               if(this.enraged) {
                  GameState.towerTypes[6].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.towerTypes[17].draw(graphics, drawX, drawY, 0);
               return;
            case 53:
               if(this.enraged) {
                  GameState.towerTypes[4].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.towerTypes[15].draw(graphics, drawX, drawY, 0);
               return;
            case 54:
               GameState.towerTypes[18].draw(graphics, drawX, drawY, 0);
               return;
            case 56:
               if(this.enraged) {
                  GameState.towerTypes[5].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.towerTypes[16].draw(graphics, drawX, drawY, 0);
               return;
            case 57:
               if(this.enraged) {
                  GameState.towerTypes[11].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.towerTypes[25].draw(graphics, drawX, drawY, 0);
               break;
            case 97:
               if(this.enraged) {
                  GameState.towerTypes[9].draw(graphics, drawX, drawY, 0);
                  return;
               }

               GameState.towerTypes[23].draw(graphics, drawX, drawY, 0);
               return;
            case 106:
               GameState.towerTypes[1].draw(graphics, drawX, drawY, 0);
               return;
            case 107:
               GameState.towerTypes[2].draw(graphics, drawX, drawY, 0);
               return;
            case 108:
               // Charge levels map to frames out of order: level 3 uses frame 20 and level 2 uses
               // frame 21.
               if(this.charged) {
                  if(this.chargeLevel == 1) {
                     GameState.bloonTypes[19].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.chargeLevel == 3) {
                     GameState.bloonTypes[20].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.chargeLevel == 2) {
                     GameState.bloonTypes[21].draw(graphics, drawX, drawY, 0);
                     return;
                  }

                  if(this.chargeLevel == 4) {
                     GameState.bloonTypes[22].draw(graphics, drawX, drawY, 0);
                     return;
                  }
               } else {
                  GameState.towerTypes[0].draw(graphics, drawX, drawY, 0);
               }
            }
         }
      }

   }

   public final void setCharged(boolean charged, int chargeLevel) {
      this.charged = charged;
      this.chargeLevel = chargeLevel;
   }
}
