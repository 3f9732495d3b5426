// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
package com.anythink.core.common.task.wrapper;

public enum TaskType {
    SERIAL
}
