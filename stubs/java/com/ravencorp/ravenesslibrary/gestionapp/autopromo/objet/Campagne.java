// Stand-in for the unserved com.ravencorp.ravenesslibrary: a cross-promotion campaign (none are served).
package com.ravencorp.ravenesslibrary.gestionapp.autopromo.objet;

public class Campagne {
}
