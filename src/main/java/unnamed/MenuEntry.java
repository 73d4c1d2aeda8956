/*
 * Reads a list of entries from a stream, each holding two small integers and a resource path.
 * Entries are built only through readList, and callApi does nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MenuEntry implements ApiListener {

    int eventCol;
    int eventRow;
    public String path; 
    private MenuEntry(int i1, int colByte, int rowByte, String s) {
        eventCol = colByte;
        eventRow = rowByte;
        path = s;
    }

    /**
     * Format: a count, then for each entry three values read with DataReader.readInt(..., 1) and a
     * string. The first value reaches the constructor but is not kept, and the string is prefixed
     * with ResourceConfig.basePath. A null stream or an IOException gives null rather than a
     * partial list.
     */
    public static MenuEntry[] readList(InputStream inputstream) {
        if(inputstream == null) {
            return null;
        }
        try {
            MenuEntry entryList[] = new MenuEntry[DataReader.readInt(inputstream, 1)];
            for(int i1 = 0; i1 < entryList.length; i1++) {
                int skippedByte = DataReader.readInt(inputstream, 1);
                int colByte = DataReader.readInt(inputstream, 1);
                int rowByte = DataReader.readInt(inputstream, 1);
                String s = DataReader.readString(inputstream, 0);
                s = (new StringBuffer()).append(ResourceConfig.basePath).append(s).toString();
                entryList[i1] = new MenuEntry(skippedByte, colByte, rowByte, s);
            }

            return entryList;
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        return null;
    }
    @Override
    public final void callApi(ApiArgs apiargs, String s) {
    }
    
   
}
