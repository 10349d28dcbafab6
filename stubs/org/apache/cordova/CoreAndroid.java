// Stand-in for Cordova's CoreAndroid plugin: keeps the resume event until the page's channel asks.
package org.apache.cordova;

import cordova.PluginHandle;

import messages.MessageResult;

public class CoreAndroid extends PluginHandle {
    public MessageResult pendingResume;

    public void sendResumeEvent(MessageResult resumeEvent) {
        pendingResume = resumeEvent;
    }
}
