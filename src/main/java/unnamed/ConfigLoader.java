/*
 * Loads a key=value text resource from the classpath into a Hashtable and hands the values back by
 * numeric key. load opens the resource and parseProperties walks it line by line through readLine.
 * The first readLine call decides whether the stream is single-byte or UTF-16LE and keeps that
 * choice in encodingMode for the rest of the parse. joinValues and fillValues read the entries
 * stored under "0", "1", "2" and so on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigLoader {
   public Hashtable properties = new Hashtable();
   /**
    * Stays -1 until the first line is read, then becomes 0 for one byte per char or 1 for
    * little-endian byte pairs; parseProperties resets it so each load detects the encoding again.
    */
   private int encodingMode = -1;

   private boolean parseProperties(InputStream stream) {
      // Clearing first means a failed or empty load keeps no entries from an earlier one.
      this.properties.clear();
      this.encodingMode = -1;
      if(stream == null) {
         return false;
      } else {
         try {
            while(true) {
               String line = this.readLine(stream);
               if(line == null) {
                  return true;
               }

               if(!line.equals("") && line.charAt(0) != ';') {
                  // Only the first '=' splits the line, so "a = b=c" gives key "a" and value
                  // "b=c"; a repeated key keeps its last value.
                  int separator = line.indexOf("=");
                  if(separator != -1) {
                     String rawKey = line.substring(0, separator);
                     String rawValue = line.substring(separator + 1, line.length());
                     String key = rawKey.trim();
                     String value = rawValue.trim();
                     this.properties.put(key, value);
                  }
               }
            }
         } catch (IOException e) {
            e.printStackTrace();
            return false;
         }
      }
   }

   // Reads one line; the first call detects a UTF-16LE byte order mark, otherwise bytes are read as single chars.
   private String readLine(InputStream stream) throws IOException {
      StringBuffer buffer = new StringBuffer();
      int low = stream.read();
      int high = 0;
      if(low == -1) {
         return null;
      }

      if(this.encodingMode == -1) {
         // A first byte of 255 is taken as the UTF-16LE mark: its second byte is skipped and the
         // first real pair is read.
         if(low == 255) {
            stream.skip(1L);
            low = stream.read();
            high = stream.read();
            this.encodingMode = 1;
         } else {
            this.encodingMode = 0;
         }
      } else if(this.encodingMode == 1) {
         high = stream.read();
      }

      switch(this.encodingMode) {
      case 0:
         while(low != -1) {
            // A carriage return ends the line, and the one byte after it, the line feed of a CR LF
            // pair, is dropped.
            if(low == 13) {
               stream.skip(1L);
               break;
            }

            buffer.append((char)low);
            low = stream.read();
         }
         break;
      case 1:
         while(low != -1 && high != -1) {
            if(low == 13 && high == 0) {
               stream.skip(2L);
               break;
            }

            buffer.append((char)(low & 255 | (high & 255) << 8));
            low = stream.read();
            high = stream.read();
         }
         break;
      case 2:
         break;
      default:
         return null;
      }

      return buffer.toString();
   }

   public final boolean load(String path) {
      InputStream stream;
      if((stream = this.getClass().getResourceAsStream(path)) == null) {
         Log.log("KConfig open() can not found !" + path);
         return false;
      } else {
         boolean result = this.parseProperties(stream);

         try {
            stream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         return result;
      }
   }

   public final String joinValues() {
      StringBuffer buffer = new StringBuffer();

      // The count is the whole table size, so non-numeric keys raise it too.
      for(int index = 0; index < this.properties.size(); ++index) {
         buffer.append((String)this.properties.get("" + index));
      }

      return buffer.toString();
   }

   public final void fillValues(String[] values) {
      // A null array does nothing; keys absent from the table become empty strings.
      for(int index = 0; values != null && index < values.length; ++index) {
         values[index] = (String)this.properties.get("" + index);
         if(values[index] == null) {
            values[index] = "";
         }
      }

   }
}
