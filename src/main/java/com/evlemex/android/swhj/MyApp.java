package com.evlemex.android.swhj;

/** Second name of the application class: MyApp.getInstance() is EvleMexApplication's. */
public class MyApp extends EvleMexApplication {
}
