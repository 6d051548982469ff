// Stand-in for the unserved com.ravencorp.ravenesslibrary: the app's remote parameters (none without its server).
package com.ravencorp.ravenesslibrary.gestionapp.objet;

public class ParamGestionApp {
}
