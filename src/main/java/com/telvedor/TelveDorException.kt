package com.telvedor

/**
 * Thrown when the SDK can't be created or initialized.
 */
class TelveDorException(message: String) : Exception(message)
