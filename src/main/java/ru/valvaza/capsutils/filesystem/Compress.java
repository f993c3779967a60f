package ru.valvaza.capsutils.filesystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Builds a zip archive and consumes the source files.
 */
public class Compress {

    /**
     *  файлы в arr_files в zip файл
     *
     * @param arr_files  - исходные файлы для архивации
     * @param output     - архив
     * @return true\false
     * */
    public boolean zip(final ArrayList<FileInfo> arr_files, File output){
        try{
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
                for (FileInfo f : arr_files) {
                    //rename это имя файла под которым его нужно добавить в архив, если оно задано, то бурем, иначе как есть
                    ZipEntry ze = new ZipEntry(f.getRename().isEmpty() ? f.getFile().getName() : f.getRename());
                    zos.putNextEntry(ze);
                    try(FileInputStream in = new FileInputStream(f.getFile())){
                        // Copied a buffer at a time, each write as long as its read. An empty file
                        // makes an empty entry.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                            zos.write(buffer, 0, read);
                        // The source goes whatever getDelete returns. A failed delete is only
                        // logged and does not fail the archive.
                        if(!f.getFile().delete()){
                            CAPSLog.e(Compress.class, "Error delete file:"+f.getFile().getPath());
                        }
                    }catch (Exception e){
                        CAPSLog.e(Compress.class, "fio, Exception:" + e.getMessage());
                        return false;
                    }
                }
            }
            return true;
        }catch (Exception e) {
            CAPSLog.e(Compress.class, "Exception:"+e.getMessage());
        }
        return false;
    }
}
