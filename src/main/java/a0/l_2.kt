package a0

/**
 * The client that takes over the next login: it is told the scopes asked for, and ends the login
 * through PhoneLoginHandler.resultCallback (cancelLogin or continueWebLogin).
 */
interface l_2 {
    fun onLoginRequest(scopes: Array<String>)
}
