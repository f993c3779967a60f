package ru.valvaza.capsutils.filesystem;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.valvaza.capsutils.CAPSLog;

public class FS {

    /**
     * Удаляет каталог и все в нем
     *
     * @param rootdir - удаляемый каталог
     * */
    public static void deleteDir(String rootdir){
        try {
            File dir = new File(rootdir);
            if (!dir.exists())
                return;
            File[] files = dir.listFiles();
            if (files==null)
                return;
            for (File file : files) {
                if (file.isDirectory()){
                    deleteDir(file.getPath());
                }else if(!file.delete()){
                    CAPSLog.e(FS.class, "Error delete dir:"+file.getPath());
                }
            }
            if(!dir.delete()) {
                CAPSLog.e(FS.class, "Error delete file:" + dir.getPath());
            }
        }catch (Exception e){
            String err=e.getMessage();
            CAPSLog.e(FS.class, "Exception:"+err);
        }
    }

    /**
     * Создает директорию
     *
     * @param rootdir - директория для создания
     * @return boolean
     * */
   synchronized public static boolean createDir(String rootdir){
        try{
            File dir = new File(rootdir);
            if (dir.exists())
                return true;
            if(!dir.mkdirs())
                return false;
            if (!dir.setReadable(true, false))
                CAPSLog.e(FS.class, "Error setReadable:"+rootdir);
            if (!dir.setWritable(true, false))
                CAPSLog.e(FS.class, "Error setWritable:"+rootdir);
            if (!dir.setExecutable(true, false))
                CAPSLog.e(FS.class, "Error setExecutable:"+rootdir);
        }catch (Exception e){
            String err=e.getMessage();
            CAPSLog.e(FS.class, "Exception:"+err);
            return false;
        }
        return true;
    }

    /**
     * копируем файл в файл
     *
     * @param in_file  - аходной файл
     * @param out_file - принимающий файл
     * @return true\false
     * */
    public static boolean copyFile(final File in_file, final File out_file) {
        try {
            // The target is removed first. If that fails, false is returned and nothing is copied.
            if (out_file.exists()){
                if(!out_file.delete()){
                    CAPSLog.e(FS.class, "Error: out file exist and not delete");
                    return false;
                }
            }
            try(InputStream in = new FileInputStream(in_file.getPath());
                OutputStream out = new FileOutputStream(out_file.getPath())){
                // Copies in 2048-byte chunks, so file size does not bound memory.
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                return true;
            }
        }catch (Exception e){
            String err=e.getMessage();
            CAPSLog.e(FS.class, "Error:"+err);
        }
        return false;
    }


    /**
     * объединяем два фйла в один
     *
     * @param in_file  - принимающий файл
     * @param out_file - добавляемый файл
     * */
    public static void mergeFiles(final File in_file, final File out_file) {
        try {
            if (!out_file.exists()){
                return;
            }
            if (!in_file.exists()) {
                //принимающего файла нет, достаточно скопировать добавляемый
                if (copyFile(out_file, in_file))
                    return;
            }
            try(InputStream in = new FileInputStream(out_file.getPath());
               OutputStream out = new FileOutputStream(in_file.getPath(), true)){
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        }catch(Exception ex){
            String err=ex.getMessage();
            CAPSLog.e(FS.class, "Error:"+err);
        }
    }


    /**
     * копируем файл из директории asset в файл
     *
     * @param context - контекст
     * @param filename - файл
     * @param out_file - принимающий файл
     * @return true\false
     * */
    public static boolean copyAssetsFile(final Context context, final String filename, final File out_file) {
        try {
            if (out_file.exists()){
                if(!out_file.delete()){
                    CAPSLog.e(FS.class, "Error: out file exist and not delete");
                    return false;
                }
            }
            // filename is a path relative to the assets folder.
            try(InputStream in = context.getAssets().open(filename)){
                try(OutputStream out = new FileOutputStream(out_file.getPath())){
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    return true;
                }
            }
        } catch (Exception e) {
            String err = e.getMessage();
            CAPSLog.e(FS.class, "Error:" + err);
        }
        return false;
    }

    /**
     * запишем байты в файл
     *
     * @param file    - принимающий файл
     * @param data    - будут записаны байты
     * */
    public static void writeFile(final File file, final byte[] data){
        // Overwrites any existing content. If data is null, the file has already been opened and
        // truncated before the error is caught and logged.
        try(OutputStream output = new FileOutputStream(file.getPath())){
            output.write(data, 0, data.length);
            output.flush();
        } catch (Exception ex) {
            String err = ex.getMessage();
            CAPSLog.e(FS.class, "Exception:" + err);
        }
    }
}
