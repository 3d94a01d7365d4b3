/*
 * Runs one HTTP GET on its own thread and hands the status and body to its owner. The owner
 * cancels a download by pointing owner.loader at another object; run checks this before
 * connecting, before and during reading, and before delivery, and a cancelled run delivers
 * nothing. status moves through negative progress markers and becomes the response code only after
 * the whole body is read. closeQuietly releases the stream and connection at the end of every run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

final class HttpDownloader extends Thread {
   AppCanvas owner;
   String url;
   String requestHeaders;
   volatile byte[] body;
   private volatile int totalLength = -1;
   private volatile int received;
   private volatile HttpConnection connection;
   private volatile InputStream stream;

   public final void run() {
      int status = -9;
      byte[] data = null;

      try {
         if(this.owner.loader != this) {
            throw new Exception();
         }

         // Mode 1 is Connector.READ, and true asks for timeout exceptions.
         this.connection = (HttpConnection)Connector.open(this.url, 1, true);
         this.connection.setRequestMethod("GET");
         status = -11;
         if(this.requestHeaders != null) {
            // one "name: value" pair per line
            for(int start = 0; start < this.requestHeaders.length(); ++start) {
               int colon = this.requestHeaders.indexOf(':', start);
               if(colon < 0) {
                  break;
               }

               int lineEnd;
               if((lineEnd = this.requestHeaders.indexOf('\n', colon)) < 0) {
                  lineEnd = this.requestHeaders.length();
               }

               String name = this.requestHeaders.substring(start, colon).trim();
               String value = this.requestHeaders.substring(colon + 1, lineEnd).trim();
               this.connection.setRequestProperty(name, value);
               start = lineEnd;
            }
         }

         int responseCode;
         try {
            responseCode = this.connection.getResponseCode();
         } catch (Exception e) {
            responseCode = 200;
         }

         // A non-200 code is kept even if reading fails later, and for 200, -12 marks a failure
         // while reading; the body is read in both cases.
         if(responseCode != 200) {
            status = responseCode;
         } else {
            status = -12;
         }

         this.stream = ((InputConnection)this.connection).openInputStream();
         this.totalLength = -1;
         boolean encoded = false;

         try {
            String encoding;
            if((encoding = ((ContentConnection)this.connection).getEncoding()) != null) {
               encoded = encoding.trim().length() != 0;
            }
         } catch (Throwable e) {
         }

         // When any content encoding is named, no length is looked up and the body is read to the
         // end of the stream below.
         if(!encoded) {
            try {
               this.totalLength = this.connection.getHeaderFieldInt("Content-Length", -1);
            } catch (Throwable e) {
            }

            // Fallbacks in order: the header by exact name, a case-insensitive scan of the first
            // 50 header keys, then ContentConnection.getLength.
            if(this.totalLength < 0) {
               String lengthHeader = this.connection.getHeaderField("Content-Length");

               try {
                  if(lengthHeader == null) {
                     // search the header keys without regard to case
                     String wantedKey = "Content-Length".toLowerCase();

                     for(int index = 0; index < 50; ++index) {
                        try {
                           String key;
                           if((key = this.connection.getHeaderFieldKey(index)) != null && wantedKey.equals(key.toLowerCase()) && (lengthHeader = this.connection.getHeaderField(index)) != null) {
                              // Ends the scan at the first match.
                              index = 50;
                           }
                        } catch (Throwable e) {
                        }
                     }
                  }

                  if(lengthHeader != null) {
                     this.totalLength = Integer.parseInt(lengthHeader.trim());
                  }
               } catch (Throwable e) {
               }
            }

            if(this.totalLength < 0) {
               try {
                  this.totalLength = (int)((ContentConnection)this.connection).getLength();
               } catch (Throwable e) {
               }
            }
         }

         if(this.owner.loader != this) {
            throw new Exception();
         }

         // Known length: the array is allocated once and filled in place. If the stream ends early
         // it is trimmed, so a 1000-byte length that yields 600 bytes delivers 600.
         if(this.totalLength > 0) {
            AppCanvas.sleep(25);
            data = new byte[this.totalLength];

            while(this.owner.loader == this && this.received < this.totalLength) {
               int read;
               if((read = this.stream.read(data, this.received, this.nextChunkSize())) == -1) {
                  byte[] truncated = new byte[this.received];
                  System.arraycopy(data, 0, truncated, 0, this.received);
                  data = truncated;
                  break;
               }

               this.received += read;
               AppCanvas.sleep(25);
            }
         } else {
            this.received = 0;
            ChunkReader reader = new ChunkReader(this.stream);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

            while(this.owner.loader == this) {
               int chunk = -1;
               reader.readChunk();
               if(!reader.ended) {
                  if((chunk = reader.count) > 0) {
                     buffer.write(reader.buffer, reader.offset, chunk);
                     reader.count = 0;
                     reader.offset = 0;
                  }
               }

               if(chunk == -1) {
                  break;
               }

               this.received += chunk;
               AppCanvas.sleep(25);
            }

            this.received = buffer.size();
            data = buffer.toByteArray();
         }

         // Reached only after the whole body was read without an exception.
         status = responseCode;
      } catch (Throwable e) {
         // data keeps whatever it held at the failure, which may be null or a partly filled array,
         // and status keeps its last marker.
         this.received = -1;
      }

      try {
         // A cancelled download delivers nothing, even when it finished.
         if(this.owner.loader == this) {
            AppCanvas.setPendingData(this.owner, status, data);
         }
      } catch (Throwable e) {
      }

      this.closeQuietly();
   }

   /**
    * Asks for what available() reports, or 1024 bytes when it reports nothing or fails, never past
    * the expected total: with 5000 expected, 4500 received and nothing available, it asks for 500.
    */
   private int nextChunkSize() {
      int available;
      try {
         available = this.stream.available();
      } catch (Exception e) {
         available = 0;
      }

      if(available <= 0) {
         available = 1024;
      }

      return Math.min(available, this.totalLength - this.received);
   }

   /**
    * Each close has its own try, so a failing stream close still lets the connection close.
    */
   private synchronized void closeQuietly() {
      try {
         if(this.stream != null) {
            this.stream.close();
            this.stream = null;
         }
      } catch (Throwable e) {
      }

      try {
         if(this.connection != null) {
            this.connection.close();
            this.connection = null;
         }
      } catch (Throwable e) {
      }

   }
}
