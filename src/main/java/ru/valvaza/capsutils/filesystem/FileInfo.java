/*
 * Describes one file for Compress.zip: the file itself, the name it should get in the archive, a
 * size measured when it is built, and a delete flag. zip reads getFile and getRename and falls
 * back to the file's own name when rename is empty. setRename and setDelete return this, so calls
 * can be chained.
 */
package ru.valvaza.capsutils.filesystem;

import java.io.File;
import java.io.FileInputStream;

import ru.valvaza.capsutils.CAPSLog;

public class FileInfo {
    /**
     * Null when not measured or when opening the file failed.
     */
    private Integer sizeParentFile; //размер файла
    private File file; //сам файл
    /**
     * An empty string means the entry keeps the file's own name inside the zip.
     */
    private String rename; //под каким именем сохранить файл
    private boolean delete;
    //создадим объекст
    public FileInfo(){
        this.sizeParentFile = null;
        this.file = null;
        this.rename = "";
        this.delete = false;
    }

    //создадим объекст
    public FileInfo(File file){
        // For a file that does not exist, file stays null and the size ends up null, because
        // opening it throws.
        setFile(file);
        setSizeParentFile(file);
        setRename("");
        setDelete(false);
    }

    public FileInfo setDelete(boolean delete) {
        this.delete = delete;
        return this;
    }

    public boolean getDelete() {
        return delete;
    }

    public void setFile(File file) {
        // A file that does not exist is ignored, and the previous value is kept.
        if (file.exists()) {
            this.file = file;
        }
    }

    public void setSizeParentFile(File file) {
        try(FileInputStream inputStream = new FileInputStream(file)){
            // The stream's available() count on a freshly opened file is taken as the size in
            // bytes.
            this.sizeParentFile=inputStream.available();
        }catch (Exception e){
            CAPSLog.e(FileInfo.class, "Exception:" + e.getMessage());
            this.sizeParentFile=null;
        }
    }

    public void setSizeParentFile(int sizeParentFile) {
        this.sizeParentFile=sizeParentFile;
    }

    public FileInfo setRename(String rename) {
        this.rename = rename;
        return this;
    }

    public String getRename() {
        return rename;
    }

    public File getFile() {
        return file;
    }

    public Integer getSizeParentFile() {
        return sizeParentFile;
    }
}
