/*
 * Plays one sound at a time from five slots through the MIDP media API. load stores each slot's
 * bytes and MIME type, queue marks a slot as pending, and each run call acts on the pending slot
 * by stopping the current sound and starting a player for it. Repeats go through playerUpdate,
 * which records the player that reached end of media so the next run can queue that slot again.
 * load, queue, run, release and stopPlayback are synchronized on this object.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements SoundControl, Runnable, PlayerListener {
   private AppCanvas owner;
   private int slotCount;
   private volatile boolean disposed;
   private int pendingIndex;
   private int currentIndex;
   private byte[][] sounds;
   private int[] repeatCounts;
   /**
    * load sets every slot's priority to 1, so queue's comparisons pass between loaded slots.
    */
   private int[] priorities;
   private String[] mimeTypes;
   /**
    * Plays still owed per slot: a negative count repeats without end, a positive one counts down
    * at each start, and 0 stops. With repeatCount 2 the slot holds 2, drops to 1 on the first
    * start, is queued again at its end, drops to 0 on the second start and then stops.
    */
   private int[] remainingLoops;
   /**
    * Written by playerUpdate on the player's thread and consumed by the next run call.
    */
   private Player finishedPlayer;
   private Player player;
   /**
    * Slot the current player was created from, or -1 when there is no player.
    */
   private int playingIndex;

   public final synchronized void dispose() {
      if(!this.disposed) {
         this.disposed = true;
         this.release(-1);
      }

   }

   private boolean isEnabled() {
      this.owner.initPlayback();
      // Sound counts as enabled while the owner's playbackEnabled flag is set.
      return !this.disposed && this.owner.playbackEnabled;
   }

   public final void setEnabled(boolean enabled) {
      if(this.isEnabled() != enabled) {
         // Playback stops before the flag changes, so switching sound on or off never leaves a
         // player running.
         this.stopPlayback();
         this.owner.playbackEnabled = enabled;
         this.owner.initPlayback();
      }

   }

   public final synchronized void run() {
      if(this.isEnabled()) {
         if(this.finishedPlayer != null) {
            // An end event from a player that is no longer current is ignored, and a repeat does
            // not override another pending request.
            if(this.finishedPlayer == this.player && (this.remainingLoops[this.currentIndex] < 0 || this.remainingLoops[this.currentIndex] > 0) && this.pendingIndex == -1) {
               this.pendingIndex = this.currentIndex;
            }

            this.finishedPlayer = null;
         }

         int index;
         if((index = this.pendingIndex) >= 0) {
            if(this.currentIndex >= 0) {
               this.stopPlayback();
            }

            if(this.playingIndex != index && this.player != null) {
               if(this.player.getState() != Player.CLOSED) {
                  this.player.removePlayerListener(this);
               }

               this.player.close();
               this.player = null;
               this.playingIndex = -1;
            }

            this.pendingIndex = -1;
            // A still-open player for the same slot is rewound instead of being recreated.
            if(this.player != null && this.player.getState() != Player.CLOSED) {
               try {
                  this.player.setMediaTime(0L);
               } catch (Throwable e) {
               }
            } else {
               try {
                  this.player = null;
                  this.player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[index]), this.mimeTypes[index]);
                  this.playingIndex = index;
               } catch (Throwable e) {
                  // pendingIndex is already -1, so a failed creation drops the request.
                  return;
               }
            }

            // Removing first keeps this listener registered only once on a reused player.
            this.player.removePlayerListener(this);
            this.player.addPlayerListener(this);
            if(this.remainingLoops[index] > 0) {
               --this.remainingLoops[index];
            }

            try {
               // Each start plays once, so endOfMedia arrives after every play and remainingLoops
               // counts the repeats.
               this.player.setLoopCount(1);
            } catch (Throwable e) {
            }

            try {
               this.player.start();
               // currentIndex changes only if start succeeds.
               this.currentIndex = index;
            } catch (Throwable e) {
            }

         }
      }
   }

   public final synchronized void load(int slot, int resourceId, int repeatCount) {
      if(!this.disposed) {
         // Reloading a slot first releases it, which stops it if it is playing or pending.
         if(this.hasSound(slot)) {
            this.release(slot);
         }

         byte[] sound = ResourceLoader.loadBytesById(resourceId);
         byte format = ResourceLoader.readType(resourceId);
         String mimeType;
         if(format == 1) {
            mimeType = "audio/x-wav";
         } else if(format == 2) {
            mimeType = "audio/mpeg";
         } else if(format == 3) {
            mimeType = "audio/amr";
         } else if(format == 8) {
            mimeType = "audio/x-tone-seq";
         } else if(format == 9) {
            mimeType = "audio/imelody";
         } else {
            // Format codes not listed fall back to MIDI.
            mimeType = "audio/midi";
         }

         this.mimeTypes[slot] = mimeType;
         this.sounds[slot] = sound;
         this.repeatCounts[slot] = repeatCount;
         this.priorities[slot] = 1;
      }

   }

   private synchronized void release(int slot) {
      if(slot == -1) {
         for(int i = 0; i < this.slotCount; ++i) {
            this.release(i);
         }
      } else {
         // Only a slot that is playing or pending stops playback; other slots just lose their
         // data.
         if(this.currentIndex == slot || this.pendingIndex == slot) {
            this.finishedPlayer = null;
            this.stopPlayback();
            if(this.player != null) {
               if(this.player.getState() != Player.CLOSED) {
                  this.player.removePlayerListener(this);
               }

               this.player.close();
               this.player = null;
               this.playingIndex = -1;
            }
         }

         this.sounds[slot] = null;
      }

   }

   public final synchronized void queue(int slot) {
      if(this.isEnabled() && this.hasSound(slot)) {
         // A request replaces a pending one only at an equal or higher priority, and interrupts a
         // playing one (Player.STARTED) only at an equal or higher priority.
         if(this.pendingIndex < 0 || this.priorities[this.pendingIndex] <= this.priorities[slot]) {
            Player current = this.player;
            if(this.currentIndex < 0 || current == null || current.getState() != Player.STARTED || this.priorities[slot] >= this.priorities[this.currentIndex]) {
               this.pendingIndex = slot;
               // Each accepted request resets the slot's repeat budget.
               this.remainingLoops[slot] = this.repeatCounts[slot];
            }
         }
      }

   }

   public final synchronized void stopPlayback() {
      // Stops a started player, then closes it and clears both indices, so nothing stays pending
      // after a stop.
      if(this.currentIndex >= 0) {
         try {
            if(this.player.getState() == Player.STARTED) {
               this.player.stop();
            }
         } catch (Throwable e) {
         }
      }

      if(this.player != null) {
         if(this.player.getState() != Player.CLOSED) {
            this.player.removePlayerListener(this);
         }

         this.player.close();
         this.player = null;
         this.playingIndex = -1;
      }

      this.pendingIndex = -1;
      this.currentIndex = -1;
   }

   public final synchronized void flush() {
   }

   public final synchronized int nowPlaying() {
      return -1;
   }

   private boolean hasSound(int slot) {
      return this.sounds[slot] != null;
   }

   public final void playerUpdate(Player source, String event, Object eventData) {
      // Only end of media is recorded here; the work happens in run.
      if("endOfMedia".equals(event)) {
         this.finishedPlayer = source;
      }

   }

   public MusicPlayer(AppCanvas owner) {
      this.owner = owner;
      this.pendingIndex = -1;
      this.currentIndex = -1;
      this.slotCount = 5;
      this.sounds = new byte[5][];
      this.mimeTypes = new String[5];
      this.repeatCounts = new int[5];
      this.priorities = new int[5];
      this.remainingLoops = new int[5];
      this.playingIndex = -1;
      // Registers itself on the owner as a side effect of construction.
      owner.musicPlayer = this;
   }
}
