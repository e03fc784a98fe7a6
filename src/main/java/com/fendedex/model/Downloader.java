/*
 * Blocking HTTP helpers: a resumable file download, a whole-body GET and a form POST, all of which
 * log and swallow errors rather than throw them. The download writes into a ".dsdl" temp file
 * beside the target, resumes it with a Range request when the ETag of the bytes already on disk is
 * known, and renames it to the final name only after the body has been fully read. download drives
 * downloadOnce, which recurses on redirects and returns false on an ETag mismatch so the caller
 * can restart from zero. Progress, ETag and failure reach the optional DownloadListener
 * synchronously on the calling thread.
 */
package com.fendedex.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Downloader {
    private final static Logger LOG = LoggerFactory.getLogger(Downloader.class);

    /**
     * Runs one attempt with the given ETag. A false return means the partial bytes belong to a
     * different ETag than the server's, so a second attempt with a null ETag discards the temp
     * file and downloads from the start. Both attempts share one redirect counter.
     */
    protected static void download(final String urlDownload, String filePath, String fileName,
                                   String etag, DownloadListener callback) {

        AtomicInteger redirect = new AtomicInteger(0);
        boolean retry = downloadOnce(urlDownload, filePath, fileName, etag, callback, redirect);
        if (!retry) {
            LOG.warn("etag fail delete etag:{}", etag);
            downloadOnce(urlDownload, filePath, fileName, null, callback, redirect);
        }

    }


    /**
     * Every false return starts at the ETag-mismatch branch below and is passed up through the
     * redirect chain; success, reported failures and exceptions all return true. etag names the
     * version the existing temp-file bytes belong to, and null means those bytes cannot be
     * matched.
     */
    private static boolean downloadOnce(final String urlDownload, String filePath, String fileName,
                                        String etag, DownloadListener callback, AtomicInteger redirect) {
        LOG.info("file size start load");


        File dir = new File(filePath);
        // If mkdirs fails, the directory still does not exist, so the isDirectory check below
        // reports the failure.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!dir.isDirectory()) {
            new RuntimeException("file exist");
            if (callback != null) {
                callback.onFailure();
            }
            // Returning true stops download from retrying, because the failure has already been
            // reported.
            return true;
        }


        final File tempFile = new File(filePath, fileName + ".dsdl");

        LOG.info("file size download file to:{}", tempFile);


        HttpURLConnection urlConnection = null;
        InputStream in = null;
        RandomAccessFile f = null;

        try {
            LOG.debug(urlDownload);

            // Without a known ETag, the partial bytes cannot be matched to the server's file, so
            // they are thrown away and the download starts from zero.
            if (tempFile.exists() && etag == null) {
                tempFile.delete();
                etag = null;

            }


            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }


            f = new RandomAccessFile(tempFile, "rw");

            URL url = new URL(urlDownload);


            // The temp file's current length is the resume offset, and it is 0 for a freshly
            // created file.
            long downloadSize = f.length();
            if (callback != null) {
                // Mode 0x01 marks the start, before the request is sent.
                callback.onProgress(0, 0, 0x01, false);
            }

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(20000);


            // The Range header has to be set here, before the header read below sends the request,
            // because request properties cannot be changed after connecting. The seek makes the
            // new bytes append after the existing ones.
            if (downloadSize > 0) {
                f.seek(f.length());
                urlConnection.setRequestProperty("RANGE", "bytes=" + downloadSize + "-");
                LOG.info("file size restart with size:{}", downloadSize);
            }


            // Reading a header connects and sends the request, so this ETag belongs to the
            // response being handled, including a redirect response.
            String serverETag = urlConnection.getHeaderField("ETag");


            if (callback != null && AdNetworkConfig.isNotBlank(serverETag)) {
                callback.onEtag(serverETag);
            }


            int resCode = urlConnection.getResponseCode();
            // Statuses 200 and 206 and the four redirect codes continue; any other status reports
            // failure and returns true.
            if (resCode != HttpURLConnection.HTTP_OK && resCode != HttpURLConnection.HTTP_PARTIAL && !(resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_MOVED_TEMP || resCode == HttpURLConnection.HTTP_SEE_OTHER || resCode == 307)) {
                LOG.warn("file size respone code is error:{}", resCode);
                if (callback != null) {
                    new RuntimeException();
                    callback.onFailure();
                }
                return true;

            } else if (resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_MOVED_TEMP || resCode == HttpURLConnection.HTTP_SEE_OTHER || resCode == 307) {
                // The counter is shared by every nested attempt, so a chain of more than 8
                // redirects ends with true and no onFailure call.
                if (redirect.incrementAndGet() > 8) {
                    return true;
                }
                String redirectUrl = urlConnection.getHeaderField("Location");

                // Location is resolved against the current URL so that relative targets work. The
                // redirect response's ETag is passed on as the known ETag, and if that attempt
                // reports a mismatch, the original URL is retried with a null ETag.
                boolean success = downloadOnce(new URI(urlDownload).resolve(redirectUrl).toString(), filePath, fileName, serverETag, callback, redirect);
                if (!success) {
                    success = downloadOnce(urlDownload, filePath, fileName, null, callback, redirect);
                }
                return success;
            }
            // Resuming is allowed when nothing is on disk, no ETag is known, or the known ETag
            // equals the server's. Otherwise false is returned so that the caller restarts.
            if (downloadSize <= 0 || serverETag == etag || etag == null || etag.equals(serverETag)) {
                // A 200 reply to a Range request carries the whole body, so the partial bytes are
                // dropped and writing starts again at the beginning.
                if (resCode == HttpURLConnection.HTTP_OK && downloadSize > 0) {
                    // setLength(0) also moves the file pointer back to 0, because the pointer lay
                    // past the new end, so writing starts at the beginning.
                    f.setLength(0);
                    downloadSize = 0;
                }
                // getContentLength counts only this response's bytes, so the offset is added back.
                // For example, 300 bytes on disk plus a 206 reply of 700 bytes gives 1000. An
                // unknown length (-1) gives downloadSize - 1.
                long totalSize = urlConnection.getContentLength() + downloadSize;
                LOG.info("file size:{} header:{}", totalSize, urlConnection.getHeaderFields());
                in = urlConnection.getInputStream();
                byte data[] = new byte[8192];
                // Each chunk is written at the current file position and reported with mode 0x02.
                for (int readCount = 0; (readCount = in.read(data)) != -1; ) {
                    f.write(data, 0, readCount);
                    downloadSize += readCount;
                    if (callback != null) {
                        callback.onProgress(downloadSize, totalSize, 0x02, false);
                    }
                }
                if (callback != null) {
                    LOG.info("file size success:{} size is:{}", f.length(), totalSize);
                    // Mode 0x03 with complete false means the body is fully written but not yet
                    // renamed; the same mode with complete true follows a successful rename.
                    callback.onProgress(downloadSize, totalSize, 0x03, false);
                }
                File targetFile = new File(filePath, fileName);
                // Any existing file with the target name is removed so the rename can put the new
                // file in its place.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                if (!tempFile.renameTo(targetFile)) {
                    // A failed rename is turned into an exception, so the catch below reports
                    // onFailure and the temp file stays on disk.
                    throw new IOException("rename fail:" + targetFile);
                }
                if (callback != null) {
                    callback.onProgress(downloadSize, totalSize, 0x03, true);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any error, such as a malformed URL or an I/O error during the read, is reported
            // once, and the method then falls through to return true, so no retry follows.
            LOG.warn("Exception", e);
            if (callback != null) {
                callback.onFailure();
            }
        } finally {
            // Close failures are only logged, so they never change the returned result.
            try {
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (f != null) {
                    f.close();
                }
            } catch (Exception ex) {
                LOG.warn("Exception", ex);
            }

        }

        return true;

    }


    /**
     * Sends a GET and returns the whole body as bytes only for a 200 reply; any other status or
     * any exception gives null. The body is buffered fully in memory before it is returned.
     */
    public static byte[] fetchBytes(final String urlDownload) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;

        try {
            LOG.debug(urlDownload);
            URL url = new URL(urlDownload);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(20000);

            int resCode = urlConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int readCount = in.read(buffer);
                    if (readCount == -1) {
                        break;
                    }
                    baos.write(buffer, 0, readCount);
                }

                return baos.toByteArray();
            }


        } catch (Exception e) {
            LOG.warn("Exception", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                LOG.warn("Exception", ex);
            }
        }

        return null;
    }


    /**
     * POSTs params as a UTF-8 URL-encoded form and returns the body as a string for status 200,
     * otherwise null. Each call builds its own client and shuts down its connection manager in
     * finally, so no connections outlive the call.
     */
    public static String postForm(String url, List<BasicNameValuePair> params) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {

            HttpPost request = new HttpPost(url);
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = client.execute(request);


            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            LOG.warn("Exception", e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        return null;
    }

}
