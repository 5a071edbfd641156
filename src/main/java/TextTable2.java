import com.agitatio.global.AgBaseMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static holder for banks of text lines, one StringBuffer per line; resetBanks must run before any
 * bank is loaded.
 */
public final class TextTable2
{
   private TextTable2(){};

   private static StringBuffer banks[][];
   private static int bankCount;
   private static int currentBank;

   private static String resourcePath;

   /**
    * Discards every loaded bank and clears resourcePath, so setResourcePath has to be called after
    * this, not before.
    */
   public static void resetBanks( int numBanks )
   {
      bankCount = numBanks;
      banks = new StringBuffer[bankCount][];
      currentBank = -1;

      // reset the resource string name
      resourcePath = null;
   }

   // sets the name of the path that all of the resources live in
   // pass in null to reset
   //
   public static void setResourcePath( String path )
   {
      resourcePath = path;
   }
   

   // loads a bank either from its own resource or from a packed collection of resources
   public static boolean loadBank( int index, String name )
   {
      // if a path name has not been assigned, then assume the resources are
      // stored individually and loadable by name
      //
      if( resourcePath == null ) {
           InputStream stream = AgBaseMIDlet.loader.getClass().getResourceAsStream(name);
           DataInputStream dis = new DataInputStream(stream);

           try {
              // readUTF reads a two-byte length and then modified UTF-8, so one bank holds at most
              // 65535 encoded bytes.
              String in = dis.readUTF();
              parseBank( index, in );
           }
           catch( IOException ex ) {
              ex.printStackTrace();
              return false;
           }
           finally {
              try { dis.close(); } catch( IOException ex ) { ex.printStackTrace(); }
           }
           return true;
      }

      //
      // otherwise assume resources are stored in a collection that must be searched
      // for a matching entry
      //
      // each entry in the collection is stored as
      // a 0xff marker byte
      // UTF: file name
      // a 0xff marker byte
      // UTF: actual data stored in the file
      // we just walk through the resources, extracting the name and then doing a
      // comparison on the file name to load the right string data
      else {
         InputStream stream = AgBaseMIDlet.loader.getClass().getResourceAsStream(resourcePath);
         DataInputStream dis = new DataInputStream(stream);
         String in;

         try {
             for(;;) {
               // Skip bytes until a 0xff marker. An entry matches only if its name equals and the
               // byte after the name is also 0xff.
               if( dis.readByte() != (byte) 0xff ) continue;
               in = dis.readUTF();
               byte data = dis.readByte();
               if( in.equals( name ) && data == (byte) 0xff )
                 break;
            }
            in = dis.readUTF();
            parseBank( index, in );
         }
         catch( IOException ex ) {
          // also reached when the end of the collection is hit without a match
          ex.printStackTrace();
          return false;
         }
         finally {
            try { dis.close(); } catch( IOException ex ) { ex.printStackTrace(); }
         }
         return true;
      }
   }

   public static StringBuffer getLine( int index )
   {
      // currentBank is -1 after resetBanks, so setCurrentBank must name a loaded bank before this
      // is called; the check here covers only the line index.
      if( index >= 0 && index < banks[currentBank].length )
         return banks[currentBank][index];
      else return null;
   }

   public static void setCurrentBank( int index )
   {
      currentBank = index;
   }

   /**
    * Splits on '\n' only; n newlines give n+1 lines. Empty text yields one empty line and a
    * trailing newline yields a final empty line. Example: "a\nb\n" gives "a", "b", "".
    */
   private static void parseBank( int index, String text )
   {
         // count the lines
         int lineCount = 0;
         int pos = -1;

         do {
            lineCount++;
        } while( (pos = text.indexOf( "\n", pos+1)) >= 0 );

         // cache the lines

        banks[index] = new StringBuffer[lineCount];
        int start = 0;
        int end   = 0;

        for( int i = 0; i < lineCount; i++ )
       {
           // The last line has no newline after it and runs to the end of the text.
           end = text.indexOf("\n", start);
           if( end < 0 )
                end = text.length();

             banks[index][i] = new StringBuffer( text.substring( start, end ) );
           start = end+1;
        }

   }
}
