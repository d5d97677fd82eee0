/*
 * Wraps LoginViewModel.login as a no-argument function, usable by both buttons and keyboard
 * actions.
 */
package kr.co.melvadex.work.ui.login

/**
 * Starts a login attempt: LoginViewModel.login validates, then calls the repository's login.
 */
internal class Login(private val receiver: LoginViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.login()
  }
}
