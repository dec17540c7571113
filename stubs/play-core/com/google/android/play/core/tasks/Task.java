// Stand-in for Play Core's in-app update API: see appupdate.AppUpdateManager. A task that is
// complete from the start and never fails.
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        listener.onSuccess(result);
        return this;
    }

    public ResultT getResult() {
        return result;
    }
}
