/*
 * Carries one device's cloud-storage credentials and file location, and passes them between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must list the
 * fields in exactly the same order, because Parcel reads values by position. A new field has to go
 * at the same position in both. getFileBucketName and getFileName split aws_file_path on "/" into
 * its two parts.
 */
package com.nordaren.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class XmCloudCredentialInfo implements Parcelable {
    int user_id;
    int device_id;
    int cloud_provider_id;
    /**
     * Expected in the form "bucket/name". getFileBucketName and getFileName read it, and both fall
     * back to the whole string when it has no single slash.
     */
    String aws_file_path;
    String access_key_id;
    String secret_access_key;
    String session_token;
    int effective_video_start_time;
    int effective_video_end_time;
    int credential_lose_time;
    String host;
    String region;
    String server;

    public XmCloudCredentialInfo() {

    }

    public String getAccess_key_id() {
        return access_key_id;
    }

    public String getAws_file_path() {
        return aws_file_path;
    }

    public int getCloud_provider_id() {
        return cloud_provider_id;
    }

    public int getCredential_lose_time() {
        return credential_lose_time;
    }

    public int getDevice_id() {
        return device_id;
    }

    public int getEffective_video_end_time() {
        return effective_video_end_time;
    }

    public int getEffective_video_start_time() {
        return effective_video_start_time;
    }

    /**
     * Empty or null gives "". Exactly two parts gives the first, so "clips/a.mp4" gives "clips".
     * Any other count gives the whole path: "a/b/c.mp4" has three parts and comes back unchanged.
     * "clips/" splits to one part, because split drops trailing empty strings, so it also comes
     * back unchanged.
     */
    public String getFileBucketName() {
        if (TextUtils.isEmpty(aws_file_path)) {
            return "";
        } else {
            String[] strArr = aws_file_path.split("/");
            if (strArr.length == 2) {
                return strArr[0];
            } else {
                return aws_file_path;
            }
        }
    }

    /**
     * Mirrors getFileBucketName but takes the second part, so "clips/a.mp4" gives "a.mp4". A path
     * with no slash comes back whole from both getters.
     */
    public String getFileName() {
        if (TextUtils.isEmpty(aws_file_path)) {
            return "";
        } else {
            String[] strArr = aws_file_path.split("/");
            if (strArr.length == 2) {
                return strArr[1];
            } else {
                return aws_file_path;
            }
        }
    }

    public String getHost() {
        return host;
    }

    public String getRegion() {
        return region;
    }

    public String getSecret_access_key() {
        return secret_access_key;
    }

    public String getServer() {
        return server;
    }

    public String getSession_token() {
        return session_token;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setAccess_key_id(String access_key_id) {
        this.access_key_id = access_key_id;
    }

    public void setAws_file_path(String aws_file_path) {
        this.aws_file_path = aws_file_path;
    }

    public void setCloud_provider_id(int cloud_provider_id) {
        this.cloud_provider_id = cloud_provider_id;
    }

    public void setCredential_lose_time(int credential_lose_time) {
        this.credential_lose_time = credential_lose_time;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public void setEffective_video_end_time(int effective_video_end_time) {
        this.effective_video_end_time = effective_video_end_time;
    }

    public void setEffective_video_start_time(int effective_video_start_time) {
        this.effective_video_start_time = effective_video_start_time;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSecret_access_key(String secret_access_key) {
        this.secret_access_key = secret_access_key;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setSession_token(String session_token) {
        this.session_token = session_token;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Prints every field except cloud_provider_id, host, region and server, joined with "=="
     * markers.
     */
    @Override
    public String toString() {

        return "userid:" + user_id + "==device_id" + device_id + "==aws_file_path:" + aws_file_path + "==access_key_id:" + access_key_id
                + "==secret_access_key:" + secret_access_key + "==+session_token:" + session_token + "==effective_video_start_time:" + effective_video_start_time
                + "==effective_video_end_time:" + effective_video_end_time + "==credential_lose_time:" + credential_lose_time;
    }

    /**
     * Reads device_id before user_id, unlike the declaration order. This matches writeToParcel,
     * and swapping either side alone would mix up the two ints.
     */
    protected XmCloudCredentialInfo(Parcel in) {
        device_id = in.readInt();
        user_id = in.readInt();
        cloud_provider_id = in.readInt();
        aws_file_path = in.readString();
        access_key_id = in.readString();
        secret_access_key = in.readString();
        session_token = in.readString();
        effective_video_start_time = in.readInt();
        effective_video_end_time = in.readInt();
        credential_lose_time = in.readInt();
        host = in.readString();
        region = in.readString();
        server = in.readString();
    }

    /**
     * Parcelable rebuilds instances through this static CREATOR. It delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<XmCloudCredentialInfo> CREATOR = new Creator<XmCloudCredentialInfo>() {
        @Override
        public XmCloudCredentialInfo createFromParcel(Parcel in) {
            return new XmCloudCredentialInfo(in);
        }

        @Override
        public XmCloudCredentialInfo[] newArray(int size) {
            return new XmCloudCredentialInfo[size];
        }
    };

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes four ints and nine strings in a fixed order that the Parcel constructor reads back
     * one by one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(device_id);
        dest.writeInt(user_id);
        dest.writeInt(cloud_provider_id);
        dest.writeString(aws_file_path);
        dest.writeString(access_key_id);
        dest.writeString(secret_access_key);
        dest.writeString(session_token);
        dest.writeInt(effective_video_start_time);
        dest.writeInt(effective_video_end_time);
        dest.writeInt(credential_lose_time);
        dest.writeString(host);
        dest.writeString(region);
        dest.writeString(server);
    }
}
