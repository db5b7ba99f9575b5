/*
 * Turns a set of server actions into ActionTask objects on the task manager. Type 1 queues a
 * reboot task, type 2 a task carrying the package name to invoke, and type 3 a task carrying the
 * resync delay. The reboot is held back until the loop ends, so it lands after the other tasks,
 * and several reboot actions still add only one task. Actions with missing properties or empty
 * values are skipped silently; a null task manager is logged as an error.
 */
package com.veltatia.android.api.impl;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IActionAPI;
import com.veltatia.android.api.ITask;
import com.veltatia.android.api.ITaskMgr;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.webservices2.model.Action;
import com.veltatia.android.webservices2.model.ActionProperty;

import java.util.Map;
import java.util.Set;

public class ActionAPI implements IActionAPI {
	private Logger logger = Logger.getLogger(ActionAPI.class);

	@Override
	public void executeActions(Set<Action> actionSet) {
		
		ITaskMgr taskMgr = APIFactory.getTaskMgr();
		
		// Held until after the loop; each repeated reboot action just replaces it.
		ActionTask rebootTask = null;
		
		for ( Action action : actionSet )
		{
			if (action.getType() == 1) 
			{
				logger.debug("execute reboot action " + action.getCatalogId());

				if (taskMgr != null) 
				{
					rebootTask = new ActionTask(ITask.ACTION_REBOOT);
				} 
				else 
				{
					logger.error("Unable to execute action, TaskManager is null!");
				}
			} 
			else if (action.getType() == 2)
			{
				logger.debug("execute invoke action" + action.getCatalogId());
				
				Map<String, ActionProperty> propsMap = action.getProperties();
				if (propsMap != null) 
				{    
					 // Type 2 needs this package name property; without it the action adds
					 // nothing.
					 ActionProperty prop = propsMap.get("sd.profile.action.app.package.name");
					 
					 if (prop != null) 
					 {
						 String packageName = prop.getValue();
						 
						 if (packageName != null && packageName.length() != 0) 
						 {
							if (taskMgr != null) 
							{
								ITask task = new ActionTask(ITask.ACTION_INVOKE);
								
								task.setParameter("packagename", packageName);
								
								taskMgr.addTask(task);
							} 
							else 
							{
								logger.error("Unable to execute action, TaskManager is null!");
							}						
						}   
					 }
					
				}

			} 
			else if (action.getType() == 3)
			{
			    logger.debug("execute sync again action " + action.getCatalogId());	
			    
			    Map<String, ActionProperty> propertyMap = action.getProperties();
				 
				if (propertyMap != null) 
				{
				    ActionProperty property = propertyMap.get("sd.profile.action.resync.delay.time");
					 
					if (property != null) 
					{
						String timeInterval = property.getValue();
						
						logger.debug(" timeInterval:" + timeInterval);
						
						if (timeInterval != null && !timeInterval.isEmpty()) 
						{
							if (taskMgr != null) 
							{
								// Long.valueOf throws NumberFormatException for a non-numeric
								// delay. That is not caught here, so the call ends and no later
								// action or reboot is queued.
								Long time = Long.valueOf(timeInterval);
													    
								if (time != null)
								{
									ITask task = new ActionTask(ITask.ACTION_SYNC_AGAIN);
									task.setParameter("sync.again.time", time);
									
									taskMgr.addTask(task);
								}
							} 
							else 
							{
								logger.error("Unable to execute action, TaskManager is null!");
							}
						}   
					}
					
				}
			}
		}

		if (rebootTask != null && taskMgr != null) 
		{
			//The reboot is queued after all other actions
			taskMgr.addTask(rebootTask);
		} 
		

	}

}
