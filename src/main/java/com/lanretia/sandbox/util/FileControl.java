/*
 * Builds and removes per-user folders under <filesDir>/emm/ and starts chmod shell commands on
 * them. It also wipes the app's cache, database, preference and file directories. getBaseFilePath
 * and getRealUserFilePath derive paths from Context.getFilesDir(). Other helpers build
 * /data/data/<package>/ paths by hand. Every deletion funnels into the recursive deleteFile.
 */
package com.lanretia.sandbox.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanretia.log.DebugLogger;

import java.io.File;
import java.io.IOException;

public class FileControl {
    public static final String BASEPATH = "emm";

    /**
     * The user name is only checked for blankness. Any non-blank name returns true, even when
     * chmod fails, because the IOException is logged and swallowed.
     */
    public static boolean gantFilePermission(Context context, String strUserName) {
        if (StringUtil.isBlank(strUserName)) {
            return false;
        }
        String baseleagpath = getBaseFilePath(context) ;
        try {
            File basepath = new File(baseleagpath) ;
            if(!basepath.exists()) {
                // The base folder is created first so that the recursive overload lists a real
                // directory.
                basepath.mkdirs();
            }
            gantFilePermission(baseleagpath) ;
            Runtime runtime = Runtime.getRuntime() ;
            // Runtime.exec only starts the command without waiting for it. Preferences get 771,
            // while the emm tree gets 777.
            runtime.exec("chmod 771 " + getBaseSharePath(context)) ;
        } catch (IOException e) {
            DebugLogger.log(Log.DEBUG, "FileControl", "gantFilePermission has error", e);
        }
        return true ;
    }

    /**
     * The path must be an existing directory; otherwise listFiles returns null and the loop throws
     * NullPointerException. Each directory gets chmod 777 and then recurses into its
     * subdirectories, but plain files get no command of their own. Because re starts false and
     * only takes recursive results, any call that completes returns false.
     */
    public static boolean gantFilePermission(String basefile) throws IOException {
        Runtime runtime = Runtime.getRuntime() ;
        runtime.exec("chmod 777 " + basefile) ;
        File file = new File(basefile) ;
        File[] files = file.listFiles() ;
        boolean re =false ;
        for(File f : files) {
            if(f.isDirectory()) {
                re = gantFilePermission(f.getAbsolutePath()) ;
            }
        }
        return re ;
    }

    protected static String getBaseSharePath(Context context) {
        if (context == null) {
            return "";
        }
        StringBuffer strBufPath = new StringBuffer();
        strBufPath.append("/data/data/");
        strBufPath.append(context.getPackageName());
        strBufPath.append("/shared_prefs/");
        return strBufPath.toString();
    }


    public static void createFilePackage(Context context, String strUserName) throws IOException {
        // A files dir of /data/user/0/pkg/files and user u1 give /data/user/0/pkg/files/emm/u1/.
        String filePath = getBaseFilePath(context) + strUserName + "/";
        createFile(filePath);

    }

    public static String getBaseFilePath(Context context) {
        if (context == null) {
            return "";
        }
        StringBuilder strBufPath = new StringBuilder();
        strBufPath.append(context.getFilesDir());
        strBufPath.append("/");
        strBufPath.append(BASEPATH);
        strBufPath.append("/");
        return strBufPath.toString();
    }

    public static String getRealUserFilePath(Context context, String userName, String strFileName) {

        if (StringUtil.isBlank(strFileName)) {
            return "";
        }
        // Separators are normalised and one leading slash is stripped: "\docs\a.txt" becomes
        // "docs/a.txt", and the result is <filesDir>/emm/u1/docs/a.txt. A lone "/" is kept, which
        // leaves a path ending in "//". The blank file name check comes before the context and
        // user checks.
        strFileName = strFileName.replace("\\", "/");

        if (strFileName.startsWith("/") && strFileName.length() > 1) {
            strFileName = strFileName.substring(1, strFileName.length());
        }

        if (context == null || StringUtil.isBlank(userName)) {
            return "";
        }
        StringBuilder strBufPath = new StringBuilder();
        strBufPath.append(context.getFilesDir());
        strBufPath.append("/");
        strBufPath.append(BASEPATH);
        strBufPath.append("/");
        strBufPath.append(userName);
        strBufPath.append("/");
        strBufPath.append(strFileName);
        return strBufPath.toString();
    }

    public static boolean deleteCurrentUserFile(String username, String packgeName, boolean deleAll){
        String filepath = "/data/data/" + packgeName + "/files/" + BASEPATH + "/";
        // When deleAll is true, the username is ignored and the whole emm folder goes, itself
        // included. The result is true whatever deleteFile manages.
        if(!deleAll){
            //删除指定用户文件夹中的文件
            if(StringUtil.isBlank(username)){
                return false;
            }
            filepath = filepath + username;
        }
        File f=new File(filepath);
        deleteFile(f);
        return true;
    }


    /**
     * 创建文件
     *
     * @param strFilePath 文件名包含路径
     * @throws IOException
     */
    public static void createFile(String strFilePath)
            throws IOException {

        File basefile = new File(strFilePath);
        if (!basefile.exists()) {
            // A path that does not exist is never a file, so this branch always creates the whole
            // path as directories, parents included.
            if (basefile.isFile()) {
                basefile.createNewFile();
            } else {
                basefile.mkdirs();
            }

        }
    }

    public  static boolean deleteAllFileByPackage(String packageName, Context context){
        String filepath = "/data/data/" + packageName + "/files/" + BASEPATH + "/";
        File f=new File(filepath);
        deleteFile(f);
        return true;

    }

    /**
     * 删除文件
     * @param file
     */
    public static void deleteFile(File file){
        // Children are removed before their parent, because File.delete fails on a non-empty
        // directory. A missing path does nothing, and failed deletes are ignored.
        if(file.isFile()){
            file.delete();
            return;
        }

        if(file.isDirectory()){
            File[] childFiles = file.listFiles();
            // listFiles returns null when listing fails; the directory delete is then attempted
            // anyway.
            if(childFiles==null || childFiles.length==0){
                file.delete();
                return;
            }

            for(int i=0; i<childFiles.length; i++){
                deleteFile(childFiles[i]);
            }
            file.delete();
        }
    }



    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }


    public static void cleanDatabases(Context context) {
        deleteFilesByDirectory(new File("/data/data/"
                + context.getPackageName() + "/databases"));
    }


    public static void cleanSharedPreference(Context context) {
        deleteFilesByDirectory(new File("/data/data/"
                + context.getPackageName() + "/shared_prefs"));
    }


    public static void cleanDatabaseByName(Context context, String dbName) {
        // The name is resolved inside the app's own database directory.
        context.deleteDatabase(dbName);
    }


    public static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }


    public static void cleanExternalCache(Context context) {
        // Without mounted external storage, the external cache is left untouched.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }


    public static void cleanCustomCache(String filePath) {
        deleteFile(new File(filePath));
    }


    public static void cleanApplicationData(Context context, String... filepath) {
        // The files directory step also removes the emm user folders. Each extra path is deleted
        // together with itself, while the directory cleaners above keep their top directory.
        cleanInternalCache(context);
        cleanExternalCache(context);
        cleanDatabases(context);
        cleanSharedPreference(context);
        cleanFiles(context);
        for (String filePath : filepath) {
            cleanCustomCache(filePath);
        }
    }


    private static void deleteFilesByDirectory(File directory) {
        // A null or missing directory is a no-op. The directory itself survives, and only its
        // contents are removed.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                deleteFile(item);
            }
        }
    }
}
