package kr.co.melvadex.work.ui.login

/**
 * Starts a login attempt; validation happens inside LoginViewModel.login.
 */
internal class Login1(private val receiver: LoginViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.login()
  }
}
