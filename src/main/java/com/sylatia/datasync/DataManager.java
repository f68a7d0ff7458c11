package com.sylatia.datasync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Turns the binary table stream into the bytes that travel (upload) and the bytes that arrive into
 * a readable stream (download). Without BinaryDataOperations the bytes pass unchanged.
 */
public final class DataManager {
    private static final DataManager sInstance = new DataManager();

    @Nullable
    private volatile BinaryDataOperations mBinaryDataOperations;

    private DataManager() {
    }

    public static DataManager getInstance() {
        return sInstance;
    }

    /**
     * null turns the conversion off.
     */
    public void setBinaryDataOperations(@Nullable BinaryDataOperations binaryDataOperations) {
        mBinaryDataOperations = binaryDataOperations;
    }

    @NonNull
    public byte[] getByteArray4Upload(@NonNull byte[] bytes) {
        BinaryDataOperations operations = mBinaryDataOperations;
        return operations == null ? bytes : operations.getByteArray4Upload(bytes);
    }

    @NonNull
    public byte[] getByteArray4Upload(@NonNull ByteArrayOutputStream outputStream) {
        return getByteArray4Upload(outputStream.toByteArray());
    }

    @NonNull
    public InputStream getByteArray4Download(@NonNull byte[] bytes) {
        BinaryDataOperations operations = mBinaryDataOperations;
        return operations == null ? new ByteArrayInputStream(bytes) : operations.getByteArray4Download(bytes);
    }

    public interface BinaryDataOperations {
        @NonNull
        InputStream getByteArray4Download(byte[] bytes);

        @NonNull
        byte[] getByteArray4Upload(byte[] bytes);
    }
}
