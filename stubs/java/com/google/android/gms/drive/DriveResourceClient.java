// Stand-in for the Google Drive Android API's DriveResourceClient (play-services-drive is not served by any
// registry here): a small working Drive kept in the app's own storage,
// <filesDir>/drive-standin/<account e-mail>/, one <id>.meta (title, mime type, description, parent, created)
// and, for files, one <id>.data per item. What the backup screen stores, the restore screen lists and reads
// back. Every call does its work at once and returns an already completed Task.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class DriveResourceClient {

    private static final String ROOT_ID = "root";

    private final File store;

    DriveResourceClient(Context context, String accountName) {
        String folderName = accountName == null || accountName.isEmpty() ? "default" : accountName.replaceAll("[^A-Za-z0-9@._-]", "_");
        store = new File(context.getFilesDir(), "drive-standin/" + folderName);
        store.mkdirs();
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveFolder(new DriveId(store, ROOT_ID)));
    }

    /** All stored items that match the query, anywhere in the Drive. */
    public Task<MetadataBuffer> query(Query query) {
        return runQuery(null, query);
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return runQuery(folder.getDriveId().id, query);
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        try {
            return Tasks.forResult(new DriveFolder(writeMetadata(parent, changeSet)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(new File(store, UUID.randomUUID() + ".new"), true));
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            DriveId driveId = writeMetadata(parent, changeSet);
            File data = new File(store, driveId.id + ".data");
            if (!contents.file.exists()) {
                contents.file.createNewFile();
            }
            if (!contents.file.renameTo(data)) {
                throw new IOException("cannot store " + data);
            }
            return Tasks.forResult(new DriveFile(driveId));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * openMode is ignored, so the returned contents can be read and written whatever the mode; the
     * Drive API allows only what the mode grants.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        File data = new File(file.driveId.store, file.driveId.id + ".data");
        if (!data.isFile()) {
            return Tasks.forException(new FileNotFoundException(data.getPath()));
        }
        return Tasks.forResult(new DriveContents(data, false));
    }

    /**
     * Only contents made by createContents lose their file. For an opened file, bytes already
     * written through getOutputStream stay on disk, where the Drive API's discard drops changes
     * that were not committed.
     */
    public Task<Void> discardContents(DriveContents contents) {
        if (contents.isNew) {
            contents.file.delete();
        }
        return Tasks.forResult(null);
    }

    private Task<MetadataBuffer> runQuery(String parentId, Query query) {
        List<Metadata> result = new ArrayList<>();
        File[] metaFiles = store.listFiles((dir, name) -> name.endsWith(".meta"));
        try {
            if (metaFiles != null) {
                for (File metaFile : metaFiles) {
                    Properties properties = new Properties();
                    try (Reader reader = new InputStreamReader(new FileInputStream(metaFile), StandardCharsets.UTF_8)) {
                        properties.load(reader);
                    }
                    if (parentId != null && !parentId.equals(properties.getProperty("parent"))) continue;
                    String id = metaFile.getName().substring(0, metaFile.getName().length() - ".meta".length());
                    Metadata metadata = new Metadata(new DriveId(store, id), properties);
                    if (query.matches(metadata)) result.add(metadata);
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        if (query.getSortOrder() != null) {
            Collections.sort(result, query.getSortOrder().comparator());
        }
        return Tasks.forResult(new MetadataBuffer(result));
    }

    private DriveId writeMetadata(DriveFolder parent, MetadataChangeSet changeSet) throws IOException {
        long now = System.currentTimeMillis();
        String id = now + "-" + UUID.randomUUID().toString().substring(0, 8);
        Properties properties = new Properties();
        properties.setProperty("title", changeSet.title);
        properties.setProperty("mimeType", changeSet.mimeType);
        properties.setProperty("description", changeSet.description);
        properties.setProperty("parent", parent.getDriveId().id);
        properties.setProperty("trashed", "false");
        properties.setProperty("created", String.valueOf(now));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(store, id + ".meta")), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
        return new DriveId(store, id);
    }
}
