package kr.co.melvadex.work.ui.login

/**
 * Same as Login1: triggers validation, then a repository login.
 */
internal class Login2(private val receiver: LoginViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.login()
  }
}
