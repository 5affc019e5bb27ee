/*
 * Serializable holder linking an integer id to a callback and a payload; equals and hashCode use
 * only taskId, so two tasks with the same id collide in sets and maps whatever their callback or
 * data.
 */
package com.jalvotec.android;

import java.io.Serializable;

class Task<T> implements Serializable {
    Integer taskId;
    T callback;
    Object data;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task<?> task = (Task<?>) o;

        // taskId must be set before comparing or hashing, or this line and hashCode throw
        // NullPointerException.
        return taskId.equals(task.taskId);

    }

    @Override
    public int hashCode() {
        return taskId.hashCode();
    }

    @Override
    public String toString() {
        return "Task{" +
                "taskId=" + taskId +
                ", callback=" + callback +
                ", data=" + data +
                '}';
    }
}
