package com.ralrovan.nuogameentry;
public class NuoGoogleAdvertising { static void startup(android.content.Context c) {} }
