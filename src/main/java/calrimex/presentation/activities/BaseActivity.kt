/*
 * Gives activities a shared base that wires the application-wide manager into the lifecycle:
 * keyboard, Firebase, login-state and observer hooks are set up in onCreate and undone in
 * onDestroy. Between onStart and onStop the activity finishes itself when the manager's
 * application-close stream emits. One progress dialog, one snackbar and one alert dialog are held
 * in fields, so each new one overwrites the last and the hide helpers act on whatever is stored.
 * Back presses are routed by backPressedMode to the keyboard manager, the default handling, or
 * both. Subclasses overriding lifecycle callbacks must call super, as the CallSuper annotations
 * require.
 */
package calrimex.presentation.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.mikepenz.materialdrawer.Drawer

import calrimex.CalriMexApplication
import calrimex.R
import calrimex.presentation.managers.CalriMexManager
import calrimex.presentation.managers.UiRouter
import calrimex.util.logger.DLoggerWrapper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Base for the app's activities. It ties the shared CalriMexManager into the lifecycle, and most
 * UI helpers post their work to the main thread through GlobalScope, so they may be called from
 * any thread.
 */
abstract class BaseActivity : AppCompatActivity(), DLoggerWrapper {


    /* Private Vars */

    /**
     * ProgressDialog object
     */
    private var progressDialog : ProgressDialog? = null

    /**
     * Snackbar Object
     */
    private var snackbar : Snackbar? = null

    /**
     * AlertDialog Object
     */
    private var alertDialog : DialogInterface? = null


    /**
     * Backing field for toolbar; reading toolbar before anything has been assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainToolbar : Toolbar

    var toolbar : Toolbar
        get() = mainToolbar
        set(value){
            // Assigning also installs the toolbar as the support action bar, which is the bar
            // setTitle later writes to through supportActionBar.
            mainToolbar = value
            setSupportActionBar(mainToolbar)
        }

    var drawer : Drawer? = null

    /**
     * CompositeDisposable for maintaining all disposable reference of observables
     */
    private var disposables : CompositeDisposable = CompositeDisposable()

    /**
     * Back Pressed mode for activity
     */
    var backPressedMode = BackPressedMode.BASE



    /* Modes for BackPress */
    enum class BackPressedMode{
        /**
         * Default Mode
         */
        BASE,

        /**
         * Only to route back press calls to keyboard manager
         */
        INTERCEPT,

        /**
         * Both to route back press call to keyboard manager and to routed again
         */
        DUAL

    }


    /* Public Vals */

    /**
     * Obtain reference to uirouter
     */
    val uiRouter = calriMexManager.initUiRouter(supportFragmentManager, UiRouter.Delegate(this))

    /**
     * Obtain reference to CalriMexManager
     */
    val calriMexManager : CalriMexManager
        get() = CalriMexApplication.calriMexManager


    /* Customize AlertDialog */

    /**
     * Hide AlertDialog on ui thread
     */
    fun hideAlertDialog(){
        // The field still holds the dismissed dialog afterwards; when it is null this does
        // nothing.
        GlobalScope.launch(Dispatchers.Main) {
            alertDialog?.dismiss()
        }
    }

    /**
     * Hide Keyboard
     */
    fun hideKeyboard(view: View? = null){
        // view defaults to null and is passed on unchanged, together with this activity, to the
        // keyboard manager.
        calriMexManager.keyboardManager.onHideKeyboard(this,view)
    }

    /**
     * Hide Progress bar on ui thread
     */
    fun hideProgressBar(){
        // Clearing the field in the same main-thread block means onStop and a second hide find
        // null instead of the dismissed dialog.
        GlobalScope.launch(Dispatchers.Main) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Hide Snackbar on ui thread
     */
    fun hideSnackbar(){
        // As with the progress dialog, the snackbar field is cleared once dismissed, so
        // setSnackBarMessage no longer reaches it.
        GlobalScope.launch(Dispatchers.Main) {
            snackbar?.dismiss()
            snackbar = null
        }
    }

    /**
     * Create and show a progress dialog with an optional button
     */
    private fun createProgressDialog(message : String, buttonName : String, buttonAction : (() -> Unit)?) : ProgressDialog{

        // The dialog is created and shown here; the caller only stores the returned instance.
        return ProgressDialog(this).apply {

            /* @isIndeterminate - true */
            isIndeterminate = true

            /* @CircularStyle */
            setProgressStyle(ProgressDialog.STYLE_SPINNER)


            /* @Message */
            setMessage(message)

            /* @Cancellable */
            setCanceledOnTouchOutside(buttonAction != null)
            // With no buttonAction, neither back nor an outside touch can close the dialog, so
            // only hideProgressBar or onStop removes it. With an action, both close it and run the
            // action through the cancel listener below.
            setCancelable(buttonAction != null)

            /* @ButtonName and @Callback */
            if(buttonAction != null)
                // dismiss, unlike cancel, does not fire the cancel listener, so one button press
                // runs buttonAction exactly once.
                setButton(AlertDialog.BUTTON_POSITIVE,buttonName){ d, _ ->
                    d.dismiss()
                    buttonAction()
                }

            setOnCancelListener {
                buttonAction?.invoke()
            }

            /* Show Progress Dialog */
            show()
        }
    }


    /**
     * Show ProgressBar on Ui thread
     */
    fun showProgressBar(
            message : String=getString(R.string.please_wait),
            buttonName : String = getString(R.string.cancel),
            buttonAction : (() -> Unit)? = null){

        /* @hide previous msg*/
        hideProgressBar()

        // hideProgressBar queued its block on the main dispatcher first, so the previous dialog is
        // dismissed and the field cleared before this block stores the new one.
        GlobalScope.launch(Dispatchers.Main) {
            progressDialog =  createProgressDialog(message,buttonName,buttonAction)
            progressDialog?.show()
        }


    }

    /**
     * Customize ActivityOrientation
     */
    val isRotationEnabled : Boolean
        get() = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER

    /**
     * Set ActivityOrientation
     */
    fun setRotationEnabled(value : Boolean){
        // For example, setRotationEnabled(false) locks portrait, and isRotationEnabled then reads
        // false until this is called with true.
        requestedOrientation = if(value) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }


    /**
     * Override on BackPressed method to handle BackPress with keyboard
     */
    @CallSuper
    override fun onBackPressed() {
        // The mode is read on every press, so a subclass can switch it at any time, for example
        // while a keyboard is shown.
        when(backPressedMode){
            BackPressedMode.BASE ->
                super.onBackPressed()

            // INTERCEPT skips the default handling entirely, so back never finishes the activity
            // or pops a fragment in this mode.
            BackPressedMode.INTERCEPT ->
                calriMexManager.keyboardManager.onBackPressed()

            // DUAL lets the keyboard manager react first, then runs the default back behaviour.
            BackPressedMode.DUAL -> {
                calriMexManager.keyboardManager.onBackPressed()
                super.onBackPressed()
            }
        }

    }

    /**
     * Override onConfigurationChanged
     */
    @CallSuper
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The manager is told of the new configuration only after the framework has applied it.
        super.onConfigurationChanged(newConfig)
        calriMexManager.onConfigurationChanged(newConfig)

    }

    /**
     * Callback on Created
     */
    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        // uiRouter was built when the activity object was constructed; here its delegate is
        // pointed at this instance before the layout is inflated and the managers are attached.
        super.onCreate(savedInstanceState)

        /* @updateDelegate to this*/
        uiRouter.updateDelegate(this)

        /* @setContentView */
        setContentView(R.layout.activity_main)

        /* Attach to keyboard manager*/
        calriMexManager.keyboardManager.onAttach(this)


        /* bind FirebaseAnalytics */
        calriMexManager.firebaseManager.run {
            // this@BaseActivity is needed because inside run the receiver is the Firebase manager,
            // not the activity.
            setFirebaseAnalytics(FirebaseAnalytics.getInstance(this@BaseActivity))
        }


        /* subscribe on login observer */
        calriMexManager.dataManager.subscribeOnLoginState(calriMexManager.sessionManager)
        // Both subscriptions are undone in onDestroy; a subclass that skips super leaves them
        // active.
        calriMexManager.subscribeOnObservers()

    }

    /**
     * Callback on Destroy
     */
    @CallSuper
    override fun onDestroy() {
        // Teardown mirrors onCreate: router delegate, keyboard manager, login observable and then
        // the manager's observers.
        super.onDestroy()

        /* @updateDelegate to null */
        uiRouter.updateDelegate(null)

        /* Detach keyboard manager */
        calriMexManager.keyboardManager.onDetach()

        /* unsubscribe on login observable */
        calriMexManager.dataManager.unsubscribeOnLoginObservable()
        calriMexManager.unsubscribeOnObservers()
    }


    /**
     * Callback on onResume
     */
    @CallSuper
    override fun onResume() {
        super.onResume()


    }

    /**
     * Callback on Started
     */
    @CallSuper
    override fun onStart() {
        // A new CompositeDisposable is made on each start because onStop disposed the previous
        // one, and a disposed composite would immediately dispose anything added to it.
        super.onStart()

        /* close app */
        disposables = CompositeDisposable().apply {

            // take(1) ends the subscription after the first close signal, so finish() is requested
            // at most once per start.
            add(calriMexManager.applicationCloseObservable
                    .take(1)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        /* nothing to do on completion */
                    }
                    .subscribe {
                        // subscribeOn only sets the thread the subscription is made on; this runs
                        // on whatever thread delivers the item.
                        finish()
                    })
        }
    }


    /**
     * Callback on Stop
     */
    @CallSuper
    override fun onStop() {

        // Dismissed directly because lifecycle callbacks run on the main thread; the field is not
        // cleared here.
        progressDialog?.dismiss()
        // Dropping the close subscription means a stopped activity no longer finishes itself when
        // the close stream emits.
        disposables.dispose()
        super.onStop()

    }

    /**
     * Show snackbar message on ui Thread message
     */
    fun setSnackBarMessage(message : String){

        // Only changes the text of a snackbar already stored; with none shown, nothing happens.
        GlobalScope.launch(Dispatchers.Main) {
            snackbar?.setText(message)
        }
    }


    /**
     * Set Title to TitleBar from string resource
     */
    override fun setTitle(@StringRes resID: Int) {

        // Routes the resource overload to the String overload, so both paths set the title on the
        // main thread.
        setTitle(getString(resID))

    }

    /**
     * Set Title to TitleBar on ui thread
     */
    fun setTitle(title : String){
        // Without a support action bar, as before the toolbar is assigned, the title is silently
        // not set.
        GlobalScope.launch(Dispatchers.Main) {
            supportActionBar?.title = title
        }

    }



    /**
     * Show alert dialog on ui thread
     */
    fun showAlertDialog(message : CharSequence,
                                  onPositiveButtonAction : () -> Unit = {},
                                  onNegativeButtonAction : (() -> Unit)? = null,
                                  hideCancelButton : Boolean = (onNegativeButtonAction == null),
                                  onCancelAction : (() -> Unit)? = if(hideCancelButton) onPositiveButtonAction else onNegativeButtonAction,
                                  @StringRes okButtonName : Int? = null,
                                  @StringRes cancelButtonName : Int? = null,
                                  hasCancelable : Boolean = true,
                                  hasFinishOnTouchOutside : Boolean = false){


        /* hide previous */
        hideAlertDialog()

        /* check if dialog showing */
        if(alertDialog is DialogFragment){
            val df = alertDialog as DialogFragment

            if(df.showsDialog)
                return
        }



        /* create dialog */
        GlobalScope.launch(Dispatchers.Main) {

            // The whole build and show runs on the main thread, queued after the dismissal from
            // hideAlertDialog.
            val builder = AlertDialog.Builder(this@BaseActivity)
                    .setMessage(message).apply {


                        // When no resource is given, the platform's standard OK label is used.
                        if(okButtonName != null){

                            setPositiveButton(okButtonName,{_, _ ->
                                onPositiveButtonAction()

                            })

                        }else{

                            setPositiveButton(android.R.string.ok,{_, _ ->
                                onPositiveButtonAction()

                            })
                        }

                        // The negative button exists only when hideCancelButton is false, which by
                        // default means a negative action was supplied.
                        if(!hideCancelButton){

                            if(cancelButtonName != null) {

                                setNegativeButton(cancelButtonName,{_,_ ->

                                    onNegativeButtonAction?.invoke()
                                })

                            }else{

                                setNegativeButton(android.R.string.cancel,{_, _ ->

                                    onNegativeButtonAction?.invoke()
                                })
                            }

                        }

                        // Worked default: showAlertDialog("Saved", onPositiveButtonAction = a)
                        // gives hideCancelButton true and onCancelAction a, so backing out behaves
                        // like pressing OK.
                        if(onCancelAction != null)
                            setOnCancelListener {
                                onCancelAction()
                            }


                        // With hasCancelable false, back does not close the dialog, so the cancel
                        // action does not run on back.
                        setCancelable(hasCancelable)
                    }

            /* Perform onCancel Action */
            builder.setOnCancelListener { onCancelAction?.invoke() }

            // The shown dialog is kept in the field, so hideAlertDialog and the next alert dismiss it.
            alertDialog = builder
                    .show()
                    .apply { setCanceledOnTouchOutside(hasFinishOnTouchOutside) }
        }

    }

    /**
     * Show non-cancellable alert dialog
     */
    fun showAlertDialogNonCancellable(message : String,
                                                onPositiveButtonAction : () -> Unit = {},
                                                onNegativeButtonAction : (() -> Unit)? = null,
                                                @StringRes okButtonName : Int? = null,
                                                @StringRes cancelButtonName: Int? = null,
                                                hideCancelButton : Boolean = (onNegativeButtonAction == null),
                                                hasFinishOnTouchOutside : Boolean = false){

        // Forwards with hasCancelable forced false, and picks onCancelAction by the same rule as
        // showAlertDialog's default.
        showAlertDialog(message,
                onPositiveButtonAction,
                onNegativeButtonAction,
                hideCancelButton = hideCancelButton,
                onCancelAction = if(hideCancelButton) onPositiveButtonAction else onNegativeButtonAction,
                okButtonName = okButtonName,
                cancelButtonName = cancelButtonName,
                hasCancelable = false,
                hasFinishOnTouchOutside = hasFinishOnTouchOutside)

    }


    /**
     * ShowKeyboard
     */
    fun showKeyboard(view: View?=null){

        // view defaults to null and is handed unchanged to the keyboard manager.
        calriMexManager.keyboardManager.onShowKeyboard(this,view)
    }


    /**
     * Show Long Snackbar
     */
    fun showLongSnackbar(message : String){

        // The snackbar is anchored on the view with id fab if the current layout has one.
        val fab = findViewById<View?>(R.id.fab)

        // Otherwise the first child of the content root is used; this is null when no layout has
        // been set.
        val view = fab ?: findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

        // With no anchor view, no snackbar is shown and the stored one is left unchanged.
        view?.let {
            showLongSnackbar(it,message)
        }

    }

    /**
     * Show Snackbar indefinitely
     */
    fun showSnackbarIndefinite(message : String){

        val fab = findViewById<View?>(R.id.fab)

        val view = fab ?: findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

        view?.let {
            // Created, shown and stored on the main thread; an indefinite snackbar stays until
            // hideSnackbar dismisses it.
            GlobalScope.launch(Dispatchers.Main) {
                val snackBar = Snackbar.make(view,message, Snackbar.LENGTH_INDEFINITE)
                snackBar.show()
                this@BaseActivity.snackbar = snackBar
            }
        }
    }

    /**
     * Show Snackbar
     */
    fun showSnackbarWithAction(message: String,actionName : String, body : (v : View?) -> Unit){

        // Same anchor choice as the other snackbar helpers: fab first, then the first child of the
        // content root.
        val fab = findViewById<View?>(R.id.fab)

        val view = fab ?: findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

        view?.let {
            showSnackbarWithAction(it,message,actionName,body)
        }

    }

    /**
     * Show Short Snackbar
     */
    fun showShortSnackbar(message : String){

        // Same anchor lookup; with neither view present the message is dropped.
        val fab = findViewById<View?>(R.id.fab)

        val view = fab ?: findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

        view?.let {
            showShortSnackbar(it,message)
        }

    }

    /**
     * Show Long Snackbar
     */
    fun showLongSnackbar(@StringRes resID: Int){
        // Resolves the string and then uses the anchor lookup of the String overload.
        showLongSnackbar(getString(resID))
    }

    /**
     * Show Short Snackbar
     */
    fun showShortSnackbar(view : View, message: String){
        // Made on the calling thread but shown on the main thread; the field is set right away,
        // before the show has run.
        val snackBar = Snackbar.make(view,message, Snackbar.LENGTH_SHORT)
        GlobalScope.launch(Dispatchers.Main) {
            snackBar.show()
        }
        snackbar = snackBar
    }

    /**
     * Show Snackbar
     */
    fun showSnackbarWithAction(view: View, message: String,actionName : String, action : (v : View?) -> Unit){

        // Indefinite, so it stays until its action is tapped or hideSnackbar dismisses it.
        GlobalScope.launch(Dispatchers.Main) {
            val snackBar = Snackbar.make(view,message,Snackbar.LENGTH_INDEFINITE)
                    .setAction(actionName,action)
            snackBar.show()
            snackbar = snackBar
        }

    }

    /**
     * Show Long Snackbar
     */
    fun showLongSnackbar(view: View, message: String){
        // Unlike the other helpers, this makes and shows the snackbar on the calling thread
        // without posting to the main dispatcher.
        val snackBar = Snackbar.make(view,message, Snackbar.LENGTH_LONG)
        snackBar.show()
        snackbar = snackBar
    }

    /**
     * Show Long Snackbar
     */
    fun showLongSnackbar(view: View,@StringRes resID: Int){
        // Resolves the resource and shows it on the given view through the String overload.
        showLongSnackbar(view,getString(resID))
    }


}
