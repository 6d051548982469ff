// Stand-in for the unserved com.ravencorp.ravenesslibrary: a cross-promotion interstitial (none are shown).
package com.ravencorp.ravenesslibrary.gestionapp.autopromo;

public abstract class MyAutoPromoInterAbstract {
}
