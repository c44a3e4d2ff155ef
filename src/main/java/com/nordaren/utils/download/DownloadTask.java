/*
 * Downloads one URL into a file and reports to an optional DownloadListener. DownloadTaskBuilder
 * fills the fields. run() then creates the save directory, replaces any existing file with an
 * empty one, issues a GET and copies the body in 10 KB reads. The listener gets onStart with the
 * content length, throttled onProgress percentages, and then either onComplete with the saved path
 * or onError with a numeric code.
 */
package com.nordaren.utils.download;

import com.nordaren.utils.log.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {

    private String saveDir;
    private String fileName;
    private String url;

    private DownloadListener listener;
    private boolean cancelled;
    private boolean finished = false;

    private DownloadTask(){

    }

    public String getUrl() {
        return url;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /**
     * build() returns the same instance the setters filled, so a setter called after build() still
     * changes the returned task; use one builder per task.
     */
    public static class DownloadTaskBuilder{
        DownloadTask task;
        public DownloadTaskBuilder(){
            task = new DownloadTask();
        }
        public DownloadTaskBuilder setListener(DownloadListener listener){
            task.listener = listener;
            return this;
        }
        public DownloadTaskBuilder setUrl(String url){
            task.url = url;
            return this;
        }
        public DownloadTaskBuilder setSaveDir(String saveDir){
            task.saveDir = saveDir;
            return this;
        }
        public DownloadTaskBuilder setFileName(String name){
            task.fileName = name;
            return this;
        }
        public DownloadTask build(){
            return task;
        }
    }

    @Override
    public void run() {
        // A task that is already cancelled does nothing and calls no listener method.
        if(!cancelled){
            File file2 = new File(saveDir);
            if(!file2.exists()){//文件夹不存在时，创建文件夹
                // mkdirs also creates any missing parent directories; if it fails, the listener
                // gets code 3 and nothing is downloaded.
                boolean mkdirs = file2.mkdirs();
                if(!mkdirs){
                    if(listener != null){
                        listener.onError(url, 3);
                    }
                    return;
                }
            }
            final File file = new File(saveDir + File.separator + fileName);
            // An existing file is deleted first and a new empty file is created. Failure in either
            // step, including an IOException from createNewFile, is reported as code 4.
            if(file.exists()){//文件存在时，删除文件
                boolean delete = file.delete();
                if(!delete){
                    if(listener != null){
                        listener.onError(url, 4);
                    }
                    return;
                }
            }
            try {
                boolean newFile = file.createNewFile();
                if(!newFile){
                    if(listener != null){
                        listener.onError(url, 4);
                    }
                    return;
                }
            } catch (IOException e) {
                if(listener != null){
                    listener.onError(url, 4);
                }
                return;
            }

            BufferedInputStream is = null;
            BufferedOutputStream os = null;
            HttpURLConnection connection = null;
            try {
                URL url2 = new URL(url);

                //https
                if(url.toLowerCase().startsWith("https")) {
                    Logger2.debug("HttpsConnect","====HttpsURLConnection==");
                }

                connection = (HttpURLConnection)url2.openConnection();

                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                connection.connect();
                if (connection.getResponseCode() != 200) {
                    return;
                }

                //获取文件总长度
                int length = connection.getContentLength();
                // getContentLength returns -1 when the server sends no length, and onStart passes
                // that value on unchanged.
                if(listener != null){
                    listener.onStart(url, (long) length);
                }

                is = new BufferedInputStream(connection.getInputStream());
                os = new BufferedOutputStream(new FileOutputStream(file));
                int hasReaded = 0;
                int currentReadNum;
                byte[] b=new byte[1024*10];
                int progress;
                long lastTime = 0;
                while (!cancelled) {
                    if(cancelled){
                        file.delete();
                        break;
                    }
                    currentReadNum = is.read(b,0,b.length);
                    if (currentReadNum < 0) {
                        // When a length was given, reaching the end of the stream short of it
                        // throws, so the catch below deletes the partial file and reports code 5.
                        // With a length of -1, the end of the stream is the normal finish.
                        if (length >= 0 && hasReaded != length) {
                            throw new IOException("stream ended before content length");
                        }
                        os.flush();
                        if(listener != null){
                            listener.onComplete(url, saveDir + File.separator +fileName);
                        }
                        break;
                    }
                    if (currentReadNum > 0) {
                        os.write(b, 0, currentReadNum);
                        hasReaded += currentReadNum;
                        // The percentage comes from bytes read: 10240 of 20480 bytes gives
                        // (int)(0.5*100) = 50.
                        progress = (int)(hasReaded*1f/length*100);
                        // lastTime starts at 0, so the first chunk always reports. After that, a
                        // report goes out at most once a second, except that the chunk reaching
                        // the full length always reports, so 100 is not skipped.
                        if(listener != null && (System.currentTimeMillis()-lastTime>1000 || hasReaded == length)){
                            lastTime = System.currentTimeMillis();
                            listener.onProgress(url, progress);
                        }
                        // With a known length onComplete fires once the bytes read equal it;
                        // otherwise it fires at the end of the stream.
                        if(hasReaded == length){
                            os.flush();
                            if(listener != null){
                                listener.onComplete(url, saveDir + File.separator +fileName);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while connecting, reading or writing, including a malformed URL,
                // deletes the partial file and reports code 5.
                e.printStackTrace();
                file.delete();
                if(listener != null){
                    listener.onError(url, 5);
                }
            } finally {
                // Both streams are closed here whichever path left the loop, and errors from
                // closing are ignored.
                try {
                    if(is != null){
                        is.close();
                    }
                    if(os != null){
                        os.close();
                    }
                }catch (Exception ex){
                }
            }
        }
    }
}
