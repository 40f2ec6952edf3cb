// Stand-in for the Amazon in-app purchasing SDK: the status of a store answer.
package com.amazon.device.iap.model;

public enum RequestStatus { SUCCESSFUL, FAILED }
