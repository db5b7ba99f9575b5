/*
 * Reconciles the action list sent by the server with the archived list in the property store,
 * grouping both by catalog id. A catalog's actions are queued to run only when its action count
 * differs from the archived count. Each new action is marked 0 if queued or 1 if unchanged. The
 * archive is then replaced by the new list, and the filtered set goes to the action API. The
 * callback is never used.
 */
package com.veltatia.android.resultprocessor;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.policyenforcement.api.impl.PolicyEnforceConst;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.webservices2.model.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionResult implements IWebServiceResult {

	private static Logger logger = Logger.getLogger(ActionResult.class);

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		if (obj != null) {
			try {
				Set<Action> toBeExcuted = new HashSet<Action>();
				if (obj instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<Action> actions = (List<Action>) obj;

					List<Action> archActions = APIFactory.getPropertyStoreApi().getActions();
					Map<String, List<Action>> profileActionMap = buildProfileActionMap(actions);
					Map<String, List<Action>> archiveProfileActionMap = buildProfileActionMap(archActions);
					Set<String> catalogIds = profileActionMap.keySet();
					for (String catalog : catalogIds) {
						List<Action> oldActions = archiveProfileActionMap.get(catalog);
						List<Action> newActions = profileActionMap.get(catalog);
						// Catalogs are compared by size only. If archived A has 2 actions and new
						// A has 2, status stays 1 and nothing runs. If new B has 3 actions and no
						// B is archived, status is 0 and all 3 are queued.
						int status = 1;
						if (oldActions == null || oldActions.size() != newActions.size()) {
							toBeExcuted.addAll(newActions);
							status = 0;
						}
						// The marked actions are elements of the list saved below, so the stored
						// list keeps this status.
						markActionStatus(newActions, status);
					}
					// Keep at most one sync and one reboot; a reboot replaces the sync.
					toBeExcuted = filterActions(toBeExcuted);
					// Catalogs present only in the archive drop out here, since the whole archive
					// is replaced.
					APIFactory.getPropertyStoreApi().removeActions(archActions);
					APIFactory.getPropertyStoreApi().saveActions(actions);
					APIFactory.getActionAPI().executeActions(toBeExcuted);
				}
			} catch (Exception ex) {
				logger.error("handle action error:"+ex.getMessage());
			}
		}
	}
	
	/**
	 * Iteration is over a HashSet, so which of several type 3 or type 1 actions survives is not
	 * fixed. For example, types {3,3,1,2} yield the 2 and one 1.
	 */
	private Set<Action> filterActions(Set<Action> actions){
		Set<Action> newActions = new HashSet<Action>();
		Action syncAction = null;
		Action rebootAction = null;
		for(Action action:actions){
			if(action.getType() == PolicyEnforceConst.PROFILE_ACTION_TYPE_SYNC_AGAIN){
				if(syncAction == null){
					syncAction = action;
				}
			} else if(action.getType() == PolicyEnforceConst.PROFILE_ACTION_TYPE_REBOOT){
				if(rebootAction == null){
					rebootAction = action;
				}
			} else {
				newActions.add(action);
			}
		}
		if(syncAction != null && rebootAction == null){
			newActions.add(syncAction);
		}
		if(rebootAction != null){
			newActions.add(rebootAction);
		}
		return newActions;
	}

	private void markActionStatus(List<Action> actions, int status) {
		for (Action action : actions) {
			action.setStatus(status);
		}
	}

	/**
	 * A null list yields an empty map; actions stay in list order within each catalog.
	 */
	private Map<String, List<Action>> buildProfileActionMap(List<Action> actions) {
		Map<String, List<Action>> profileActionMap = new HashMap<String, List<Action>>();
		if (actions != null) {
			for (Action action : actions) {
				String catlogId = action.getCatalogId();
				List<Action> actionsOfProfile = null;
				if (!profileActionMap.containsKey(catlogId)) {
					actionsOfProfile = new ArrayList<Action>();
					profileActionMap.put(catlogId, actionsOfProfile);
				} else {
					actionsOfProfile = profileActionMap.get(catlogId);
				}
				actionsOfProfile.add(action);
			}
		}
		return profileActionMap;
	}
}
