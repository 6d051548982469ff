// Stand-in for the unserved com.ravencorp.ravenesslibrary: an ad network of the mediation (it shows no ad).
package com.ravencorp.ravenesslibrary.gestionapp.mediation;

public class Mediation {
}
