/* Stand-in for the Umeng app-exchange SDK (com.umeng.newxp): there is no ad network, so the list of recommended apps is always empty. */
package com.umeng.newxp.controller;

public class ExchangeDataService {
}
