package kr.co.melvadex.work.ui.login

/**
 * Same forwarding as PasswordChange1; the password is stored as typed.
 */
internal class PasswordChange2(private val receiver: LoginViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    receiver.onPasswordChange(p1)
  }
}
