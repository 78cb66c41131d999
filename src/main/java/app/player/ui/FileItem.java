/*
 * Wraps a java.io.File as a browse entry, with the file's name as the title and its absolute path
 * as the path. listChildren wraps each non-hidden entry of a directory as another FileItem.
 */
package app.player.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileItem extends BrowseEntry
{
    public File file=null;

    public FileItem(File f)
    {
        file = f;
        title = file.getName();
    }

    @Override
    public String getPath()
    {
        return file.getAbsolutePath();
    }

    @Override
    public Boolean isFile()
    {
        return file.isFile();
    }

    public List<BrowseEntry> listChildren()
    {
        // A null file, a plain file or a null result from listFiles all give null rather than an
        // empty list, so callers must check for null.
        if(file==null || file.isFile())
        {
            return null;
        }

        ArrayList<BrowseEntry> listFileItems = new ArrayList<>();

        File[] lists = file.listFiles();
        if(lists == null){
            return null;
        }
        for(File f : lists){
            if(!f.isHidden()){
                listFileItems.add(new FileItem(f));
            }
        }

        return listFileItems;
    }
}
