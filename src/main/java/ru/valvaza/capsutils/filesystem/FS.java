/*
 * Static file helpers that report failure by returning false (or 0) and logging through CAPSLog,
 * instead of throwing. Directory creation grants read, write and execute access to all users.
 * Recursive deletion empties subdirectories depth-first before removing the directory itself. The
 * copy helpers delete an existing target first and then stream in 2048-byte blocks; mergeFiles
 * reuses copyFile when the destination is missing and appends otherwise. The writers replace the
 * target's content, and readFile does one bounded read into a char buffer the caller supplies.
 */
package ru.valvaza.capsutils.filesystem;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import ru.valvaza.capsutils.CAPSLog;

public class FS {
    public static boolean deleteDir(File dir) {
        return deleteDir(dir.getPath());
    }

    /**
     * A missing path counts as already deleted and returns true. listFiles returns null when the
     * path is not a directory or cannot be listed, and that yields false.
     */
    public static boolean deleteDir(String dirPath) {
        try {
            File dir = new File(dirPath);
            if(!dir.exists()) {
                return true;
            }
            File[] files = dir.listFiles();
            if(files == null){
                return false;
            }
            for(File file: files) {
                // Subdirectories are emptied and removed recursively first. The overall result
                // comes from dir.delete() below, which only succeeds once the directory is empty.
                if(file.isDirectory()) {
                    deleteDir(file.getPath());
                }
                else{
                    // A file that cannot be deleted is logged, and the loop goes on with the
                    // remaining entries.
                    if(!file.delete()){
                        CAPSLog.e(FS.class, "Error delete:" + file.getPath());
                    }
                }
            }
            return dir.delete();
        }
        catch (Exception e) {
            CAPSLog.e(FS.class, "Exception:" + e.getMessage());
            return false;
        }
    }

    public static boolean createDir(String dirPath) {
        return createDir(new File(dirPath));
    }

    /**
     * Synchronized on the FS class, so concurrent calls through either createDir overload are
     * serialized across the exists/mkdirs sequence.
     */
    public synchronized static boolean createDir(File dir) {
        try{
            // An existing path returns true without checking whether it is a directory and without
            // touching its permissions.
            if(dir.exists()){
                return true;
            }
            if(!dir.mkdirs()){
                return false;
            }
            // ownerOnly=false applies each permission to every user, not just the owner. A failed
            // permission change is only logged, and the method still returns true.
            if(!dir.setReadable(true, false)){
                CAPSLog.e(FS.class, "Error setReadable:" + dir.getPath()) ;
            }
            if(!dir.setWritable(true, false)){
                CAPSLog.e(FS.class, "Error setWritable:" + dir.getPath()) ;
            }
            if(!dir.setExecutable(true, false)){
                CAPSLog.e(FS.class, "Error setExecutable:" + dir.getPath()) ;
            }
            return true;
        }
        catch (Exception e){
            CAPSLog.e(FS.class, "Exception:" + e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(File in, File out){
        // The target is removed up front; if it exists and cannot be deleted, no copy is
        // attempted.
        if(out.exists()){
            if(!out.delete()){
                CAPSLog.e(FS.class, "Error: out file exist and not delete");
                return false;
            }
        }
        // Try-with-resources closes both streams even when reading or writing throws, and any
        // exception becomes a false result.
        try(InputStream fis = new FileInputStream(in.getPath()); OutputStream fos = new FileOutputStream(out.getPath())) {
            byte[] buf = new byte[2048];
            int read;
            while ((read = fis.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
            fos.flush();
            return true;
        } catch (Exception e) {
            CAPSLog.e(FS.class, "Error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Вставка файла src в файл dest
     */
    public static void mergeFiles(File dest, File src){
        // A missing source leaves dest untouched.
        if(!src.exists()){
            return;
        }
        // With no destination yet, the merge is a plain copy of src; copyFile's boolean is not
        // passed on, since this method returns nothing.
        if(!dest.exists()){
            copyFile(src, dest);
        }
        else{
            // The second constructor argument true opens dest in append mode, so src's bytes go
            // after the existing content.
            try(InputStream fis = new FileInputStream(src.getPath()); OutputStream fos = new FileOutputStream(dest.getPath(), true)) {
                byte[] buf = new byte[2048];
                int read;
                while ((read = fis.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                }
                fos.flush();
            } catch (Exception e) {
                CAPSLog.e(FS.class, "Error:" + e.getMessage());
            }
        }
    }

    public static boolean copyAssetsFile(Context ctx, String fileNameIn, File out){
        // Same delete-then-write rule as copyFile, but the source is opened by name from the
        // application's assets through the Context.
        if(out.exists()){
            if(!out.delete()){
                CAPSLog.e(FS.class, "Error: out file exist and not delete");
                return false;
            }
        }
        try(InputStream fis = ctx.getAssets().open(fileNameIn); OutputStream fos = new FileOutputStream(out.getPath())) {
            byte[] buf = new byte[2048];
            int read;
            while ((read = fis.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
            fos.flush();
            return true;
        } catch (Exception e) {
            CAPSLog.e(FS.class, "Exception:" + e.getMessage());
            return false;
        }
    }

    public static boolean writeFile(File file, byte[] data){
        // Opening without append truncates an existing file, so the whole file is replaced by
        // data. A null array is caught like any other exception and yields false.
        try(OutputStream out = new FileOutputStream(file.getPath())) {
            out.write(data, 0, data.length);
            out.flush();
        } catch (Exception e) {
            CAPSLog.e(FS.class, "Exception:" + e.getMessage());
            return false;
        }
        return true;
    }

    public static boolean writeFile(File file, StringBuilder log) {
        // The text is encoded as UTF-8 and replaces any existing content. Only IOException is
        // caught here, so other runtime exceptions reach the caller.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))){
            writer.append(log);
            writer.flush();
        } catch (IOException e) {
            CAPSLog.e(FS.class, "Exception:" + e.getMessage());
            return false;
        }
        return true;
    }

    public static int readFile(File file, char[] data){
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is capped at 2048 bytes and at data's length; for example, a 100-char
            // data array gives a 100-byte buffer. A single read call is made, so fewer bytes than
            // the file holds may come back.
            byte[] buff = new byte[Math.min(2048, data.length)];
            int read = in.read(buff);
            if(read > 0){
                for (int i = 0; i < read; i++) {
                    // Each byte is cast to char one by one, with no charset decoding, so one char
                    // is stored per byte read.
                    data[i] = (char) buff[i];
                }
                return read;
            }
            // Reached when the first read hits end of file (-1) or reads zero bytes; this case
            // returns 0, as does an exception.
            CAPSLog.i(FS.class, "Read:" + read);
        } catch (Exception e) {
            CAPSLog.e(FS.class, "Exception:" + e.getMessage());
        }
        return 0;
    }

}
