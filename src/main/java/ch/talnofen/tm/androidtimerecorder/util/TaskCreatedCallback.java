/*
 * Single-method callback interface; implementers receive a Task through update.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.model.Task;

public interface TaskCreatedCallback
{
	
	void update(Task selectedTask);

}
