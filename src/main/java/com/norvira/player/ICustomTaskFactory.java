/*
 * Hands CustomTimer a new TimerTask each time its timer starts.
 */
package com.norvira.player;

import java.util.TimerTask;

public interface ICustomTaskFactory {

    TimerTask getNewTask();

}
