/*
 * One stored com unit entry (id, url, reader port, title, menu flag), saved as JSON by Gson and
 * ordered by Id.
 */
package nl.lannora.www.mbdcreader;

import android.support.annotation.NonNull;

public class ComUnitHolder implements Comparable<ComUnitHolder> {
    public int Id;
    public String Url;
    public String ReaderPort;
    public String Title;
    public boolean ShowInMenu;

    public ComUnitHolder(int id, String url, String readerPort, String title, boolean showInMenu){
        this.Id = id;
        this.Url = url;
        this.ReaderPort = readerPort;
        this.Title = title;
        this.ShowInMenu = showInMenu;
    };


    @Override
    public int compareTo(@NonNull ComUnitHolder another) {
        if (this.Id>another.Id)
            return 1;
        if (this.Id==another.Id)
            return 0;
        if (this.Id<another.Id)
            return -1;
        return this.Id;
    }
}
