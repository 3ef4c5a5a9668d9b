// Stand-in for Huawei's hmf tasks (not served here): called with a task's exception.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
