/*
 * Plain exception subclass that carries a message and adds nothing else.
 */
package io.bravovia.api.models

class ApiException(message: String) : Exception(message)
