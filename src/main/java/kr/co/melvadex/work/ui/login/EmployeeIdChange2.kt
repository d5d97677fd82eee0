package kr.co.melvadex.work.ui.login

/**
 * Same forwarding as EmployeeIdChange1; untrimmed text reaches the view model.
 */
internal class EmployeeIdChange2(private val receiver: LoginViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    receiver.onEmployeeIdChange(p1)
  }
}
