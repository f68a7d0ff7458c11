/*
 * Registers the printer device models with PrintDeviceModelFactory when Android creates this
 * content provider. The provider serves no data; its only work happens in onCreate.
 */
package net.fentalio.printer.jq;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.printer.PrintDeviceModelFactory;

public class RuntimeTrojanProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Each addModel call hands the factory one model instance, drawn from several printer
        // packages. A model class that is not added here is not registered by this provider.
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.jq.exp341.PrintDeviceModel());
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.jq.ult1131b.PrintDeviceModel());
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.jq.ult1131b.PrintDeviceModel_B_810_2());
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.sprit.t9.PrintDeviceModel());
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.iprt.m32.PrintDeviceModel());
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.zebra.PrintDeviceModel());
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.qirui.qr386.PrintDeviceModel());
        PrintDeviceModelFactory.addModel(new net.fentalio.printer.weiqi.PrintDeviceModel());
        // Returning true tells Android the provider loaded successfully.
        return true;
    }

    /**
     * All data operations are stubs. query, getType and insert return null, and delete and update
     * report zero rows, so clients of this provider get nothing back.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] strings, @Nullable String s,
                        @Nullable String[] strings1, @Nullable String s1) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues contentValues,
                      @Nullable String s,
                      @Nullable String[] strings) {
        return 0;
    }
}
