package cn.milalia.core.biz;

/** The upload service gave no Offset for an upload. */
public class UploadOffsetNotFoundException extends Exception {
}
