/*
 * Stand-in for the P2P library's network-information record (see NDT_API): the stand-in's
 * network detection leaves it as it is.
 */
package com.ndt.ppcs_api;

public class st_NDT_NetInfo {
}
