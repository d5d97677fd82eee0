/*
 * Wraps LoginViewModel.onPasswordChange as a one-argument function for the password field's
 * onValueChange.
 */
package kr.co.melvadex.work.ui.login

/**
 * Passes each new password text to the view model, unmodified; it is stored as typed.
 */
internal class PasswordChange(private val receiver: LoginViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    receiver.onPasswordChange(p1)
  }
}
