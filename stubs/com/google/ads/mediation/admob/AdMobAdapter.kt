// Stand-in for the AdMob adapter class (ads not served): only its name keys the request's extras.
package com.google.ads.mediation.admob

class AdMobAdapter
