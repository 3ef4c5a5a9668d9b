// Stand-in for Huawei's hmf tasks (not served here): the executor that runs listeners on the main looper.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {

    public static Executor uiThread() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
