/*
 * Exercises myStorage through one key's whole life: set, append, read, replace, list and remove.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valueIsWrittenAppendedReadListedAndRemoved() {
        myStorage.set("user", "张三", context);
        myStorage.append("user", ",李四", context);
        assertEquals("张三,李四", myStorage.get("user", context));
        myStorage.set("user", "王五", context);
        assertEquals("set replaces the whole content", "王五", myStorage.get("user", context));
        assertTrue(Arrays.asList(myStorage.queryAllFile(context)).contains("user"));
        assertTrue(myStorage.remove("user", context));
        // A second remove returns false, and get then returns an empty string rather than null.
        assertFalse(myStorage.remove("user", context));
        assertEquals("", myStorage.get("user", context));
    }
}
