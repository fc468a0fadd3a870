/*
 * Copies a bundled asset tree onto the device and can later delete that copy. The constructor
 * picks the target directory: a private app directory named by path, or packageName/path under
 * external storage. initData walks the assets recursively from path through copyFiles. For each
 * asset, isDirectory decides whether copyFiles recurses, unpacks a .zip through unzip, or streams
 * a plain file through copyData and writeData. Zip file entries are written under fileOutputPath,
 * so setFileOutputPath has to be called before initData for archive contents to land in a chosen
 * place.
 */
package jp.torletor.cat;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StorageManager{
    
    /**
     * Concatenated directly with the shortened entry name, so it needs its own trailing separator.
     * Example: "/data/out/" with entry "assets/a.txt" gives "/data/out/a.txt".
     */
    private String fileOutputPath = "";
    private static final int BUFFER_SIZE = 1024;

    private final AssetManager assetManager;
    private final String path;
    public final File dataDir;

    /**
     * Defaults to the private internal directory.
     */
    public StorageManager(Context context, String path){
        this(context, path, false);
    }

    /**
     * The external target is only described here; copyFiles creates it with mkdirs on first use.
     */
    public StorageManager(Context context, String path, boolean external) {
        this.path = path;
        this.assetManager = context.getResources().getAssets();
        if (external) {
            this.dataDir = new File(new File(
                    Environment.getExternalStorageDirectory(),
                    context.getPackageName()),
                    path);
        } else {
            this.dataDir = context.getDir(path, Context.MODE_PRIVATE);
        }
    }

    public void initData() throws IOException {
        // A null parent makes path itself the root asset path, mirrored into dataDir.
        copyFiles(null, path, dataDir);
    }

    public void deleteData() throws IOException {
        // dataDir itself is removed too, because deleteAll deletes the root after its children.
        deleteAll(dataDir);
    }

    public void setFileOutputPath(String fileOutputPath){
        this.fileOutputPath = fileOutputPath;
    }

    /**
     * dest mirrors the asset path, so dest.getParentFile() plus name is dest again for plain
     * files. An archive is unpacked into the folder that would have held it, and the archive
     * itself is not copied.
     */
    private void copyFiles(String parent, String name, File dest) throws IOException {
        String path = name;
        if (parent != null) {
            path = parent + File.separator + name;
        }
        if (isDirectory(path)) {
            if (!dest.exists()) {
                dest.mkdirs();
            }
            for (String file : assetManager.list(path)) {
                copyFiles(path, file, new File(dest, file));
            }
        } else {
            // The test ignores case, so "DATA.ZIP" is unpacked as well.
            if(path.toLowerCase().endsWith(".zip")){
                unzip(assetManager.open(path, AssetManager.ACCESS_STREAMING), dest.getParentFile());
            } else {
                InputStream is = assetManager.open(path);
                OutputStream os = new FileOutputStream(new File(dest.getParentFile(), name));
                copyData(is, os);
            }
        }
    }

    /**
     * An asset directory lists children, while a file lists none but opens. An empty listing that
     * throws FileNotFoundException on open counts as a directory. Other IOExceptions propagate to
     * initData.
     */
    private boolean isDirectory(String path) throws IOException {
        try {
            String[] list = assetManager.list(path);
            if (list.length <= 0) {
                InputStream is = assetManager.open(path);
                is.close();
                return false;
            }
        } catch (FileNotFoundException e) { /* path is directory */ }
        return true;
    }

    /**
     * Deletes depth-first because File.delete does not remove a non-empty directory. The results
     * of delete are not checked.
     */
    private void deleteAll(File f) {
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                deleteAll(file);
            }
        }
        f.delete();
    }

    private void unzip(InputStream locationzip, File extractTo) throws IOException {
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(locationzip);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();
                // Backslash separators in entry names become the platform separator before the
                // paths are built.
                fileName = fileName.replace('\\', File.separatorChar);
                // Only directory entries use this location under extractTo; file entries go under
                // fileOutputPath, where their parent directories must already exist.
                File location = new File(extractTo, fileName);
                // Integer division gives whole KB. An unknown size of -1 shows as 0.
                Log.d("testpas", "FileSize = " + ze.getSize()/1024 + "KB");
                if (ze.isDirectory()) {
                    location.mkdirs();
                } else {
                    BufferedOutputStream outputstream = null;
                    String outputPath = "";

                    try{
                        // entries are written below fileOutputPath with their first 7 characters dropped
                        outputPath = fileOutputPath + fileName.substring(7);
                        FileOutputStream fout = new FileOutputStream(outputPath);
                        outputstream = new BufferedOutputStream(fout, 8192);

                        int len;
                        byte[] buffer = new byte[8192];

                        // read returns -1 at the end of the current entry, so only this entry's
                        // bytes are copied.
                        while ((len = zis.read(buffer, 0, buffer.length)) > 0) {
                            outputstream.write(buffer,0,len);
                        }
                        outputstream.flush();

                        Log.d("testpas", fileName.substring(7) + " write");
                    }
                    finally{
                        //close output stream
                        if(outputstream != null){
                            try { outputstream.close(); }
                            catch (IOException e) {  };
                        }
                    }
                }

                // Closes the current entry before getNextEntry moves to the next one.
                zis.closeEntry();
            }
        } finally {
            // close Zipinputstream
            if(zis!=null){
                // Closing the ZipInputStream also closes the asset stream it wraps.
                try { zis.close(); }
                catch (IOException e) {  };
            }
        }
    }

    /**
     * copyData closes the input and writeData closes the output. Close failures are swallowed so
     * they do not hide an earlier copy error.
     */
    private void copyData(InputStream is, OutputStream os) throws IOException {
        is = new BufferedInputStream(is);

        try {
            writeData(is, os);
        } finally {
            // クローズ
            try {
                is.close();
            } catch (IOException ignored) {
                //nop
            }
        }
    }

    private void writeData(InputStream is, OutputStream os) throws IOException {
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(os);
            final byte buffer[] = new byte[BUFFER_SIZE];
            int size = 0;
            while ((size = is.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, size);
            }
            bos.flush();
        } finally {
            // クローズ
            if (bos != null) {
                try {
                    // Closing the buffer also closes the wrapped FileOutputStream.
                    bos.close();
                } catch (IOException ignored) {
                    //nop
                }
            }
        }
    }

}
