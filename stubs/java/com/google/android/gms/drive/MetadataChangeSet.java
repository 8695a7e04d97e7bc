// Stand-in for the Google Drive Android API's MetadataChangeSet (play-services-drive is not served by any
// registry here): title, mime type and description of a folder or file to create.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;
    final String mimeType;
    final String description;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        description = builder.description;
    }

    public static class Builder {
        private String title = "";
        private String mimeType = "";
        private String description = "";

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
