/*
 * Declares one operation that executes a given set of Action objects.
 */
package com.veltatia.android.api;

import com.veltatia.android.webservices2.model.Action;

import java.util.Set;

public interface IActionAPI {
    void executeActions(Set<Action> newActions);
}
