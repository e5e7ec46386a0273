/*
 * Runs the sign-up screen. It shows one of two layouts, either a basic one with three ways to
 * register via the web or a full form that draws a fresh QR code on start. It gives the user live
 * hints about password strength and reports the registration state collected from the shared view
 * model. Clicks, checkbox, touch and editor-action events go to handler objects that receive this
 * activity and an integer tag. The status collector is started in onStart and cancelled in onStop,
 * so screen updates and the finish on success happen only while the activity is started.
 */
package com.dradario.relaxoplayer.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.handlers.CheckedChangeListener
import app.ui.handlers.EditorActionListener
import app.ui.handlers.RegisterClickListener
import app.ui.handlers.TouchListener
import com.dradario.relaxoplayer.MainViewModel
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.R
import com.dradario.relaxoplayer.RegisterStatus
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import dagger.hilt.android.AndroidEntryPoint
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

@AndroidEntryPoint
class RegisterActivity: Hilt_RegisterActivity() {
    companion object {
        /**
         * Class simple name used as the log tag; it is nullable because simpleName can be null.
         */
        val TAG: String? = RegisterActivity::class.simpleName
    }
    /**
     * Activity-scoped view model; its registerStatus stream drives every message shown in onStart.
     */
    val mainViewModel by viewModels<MainViewModel>()
    /**
     * Each view is looked up lazily and the result is cached on first access, so none of these may
     * be read before setContentView in onCreate, or the cached lookup would miss the inflated
     * layout.
     */
    val fullNameInput by lazy { findViewById<EditText>(R.id.full_name) }
    val userNameInput by lazy { findViewById<EditText>(R.id.user_name) }
    val passwordInput by lazy { findViewById<EditText>(R.id.password) }
    val emailInput by lazy { findViewById<EditText>(R.id.email) }
    private val phoneButton by lazy { findViewById<Button>(R.id.phone) }
    private val regenerateButton by lazy { findViewById<Button>(R.id.regenerate_username) }
    val registerButton by lazy { findViewById<Button>(R.id.registerButton) }
    val messageError by lazy { findViewById<TextView>(R.id.register_notification) }
    val acceptTermsCheckBox by lazy { findViewById<CheckBox>(R.id.acceptTerms2) }
    private val sendToPhoneButton by lazy { findViewById<Button>(R.id.weblink_send) }
    private val showHidePassButton by lazy { findViewById<Button>(R.id.show_pass_btn) }
    private val showPhoneWayButton by lazy { findViewById<ImageButton>(R.id.phoneyike) }
    private val showQrWayButton by lazy { findViewById<ImageButton>(R.id.qrscanny) }
    private val qrArea by lazy { findViewById<ImageView>(R.id.qr_area) }
    private val showTvWayButton by lazy { findViewById<ImageButton>(R.id.bigtv) }
    private val weblinkText by lazy { findViewById<TextView>(R.id.weblink) }
    private val backgroundLayout by lazy { findViewById<LinearLayout>(R.id.background_layout_signup) }
    /**
     * Lower bound checked first on every password edit; longer inputs are then tested against the
     * stricter pattern.
     */
    val minPasswordLength: Int = 4
    /**
     * Holds the status collector between onStart and onStop so it can be cancelled and cleared.
     */
    private var registerStatusJob: Job? = null
    /**
     * Hides the soft keyboard using the password field's window token, so it works whichever field
     * has focus in that window.
     */
    fun hideKeyboard() {

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(passwordInput.windowToken, 0)
    }
    /**
     * Encodes a random UUID as a QR code, scales it by a whole-number factor to fill at least 200
     * by 200 modules with centring padding, and shows the top-left 200 by 200 pixels in the QR
     * image view.
     */
    fun showQrCode() {
        Log.d(TAG, "onShowNewQRCode")
        val theWord: String = java.util.UUID.randomUUID().toString()
        // High error correction and a one-module margin; both are read back from this map just
        // below.
        val hints: HashMap<EncodeHintType, Any> = hashMapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 1)

        // Reject empty contents before encoding
        val byteArray = theWord
        if (byteArray?.isEmpty() == true) {
            throw IllegalArgumentException("Found empty contents")
        }

        var errorCorrectionLevel = ErrorCorrectionLevel.L
        if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
            // The stored enum's name round-trips through valueOf, so H here yields H.
            errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints[EncodeHintType.ERROR_CORRECTION].toString())
        }

        var quietZone = 4
        if (hints.containsKey(EncodeHintType.MARGIN)) {
            // The margin hint of 1 gives a quiet zone of one module on each side.
            quietZone = hints[EncodeHintType.MARGIN].toString().toInt()
        }
        val code = Encoder.encode(theWord, errorCorrectionLevel, hints)
        val input = code.matrix

        if (input == null) {
            throw IllegalStateException()
        }

        val inputWidth = input!!.width
        val inputHeight = input.height
        // The quiet zone is added on both sides, hence the doubling.
        val qrWidth = inputWidth + (quietZone shl 1)
        val qrHeight = inputHeight + (quietZone shl 1)

        val width = Math.max(200, qrWidth)
        val height = Math.max(200, qrHeight)
        // Example: a 29-module matrix with quiet zone 1 gives qrWidth 31, width 200, and multiple
        // 200 / 31 = 6.
        val multiple = Math.min(width / qrWidth, height / qrHeight)

        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested dimensions.
        val leftPadding = (width - inputWidth * multiple) / 2
        // Continuing the example: (200 - 29 * 6) / 2 = 13 pixels of padding, which covers the
        // quiet zone and centres the code.
        val topPadding = (height - inputHeight * multiple) / 2

        // Starts all light; only dark modules are set below.
        val output = BitMatrix(width, height)

        var inputY = 0
        var outputY = topPadding

        // Walks the source matrix row by row while the output position advances by multiple pixels
        // per module.
        while (inputY < inputHeight) {
            // Write the contents of this row of the barcode
            var inputX = 0
            var outputX = leftPadding
            while (inputX < inputWidth) {
                // ByteMatrix holds 1 for a dark module; each one becomes a multiple-by-multiple
                // block of set bits.
                if (input!!.get(inputX, inputY).toInt() == 1) {
                    if (outputY < 0 || outputX < 0) {
                        throw IllegalArgumentException("Left and top must be nonnegative")
                    }
                    if (multiple <= 0 || multiple <= 0) {
                        throw IllegalArgumentException("Height and width must be at least 1")
                    }
                    val xEnd = outputX + multiple
                    val yEnd = outputY + multiple
                    // The padding and scale are chosen so the scaled code fits, so this region
                    // check holds for every module.
                    if (yEnd > output.height || xEnd > output.width) {
                        throw IllegalArgumentException("The region must fit inside the matrix")
                    }
                    var y = outputY
                    while (y < yEnd) {
                        for (x in outputX until xEnd) {
                            output.set(x, y)
                        }
                        y++
                    }
                }
                inputX += 1
                outputX += multiple
            }
            inputY += 1
            outputY += multiple
        }
        // Create a bitmap from the BitMatrix
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)

        // Fills a row-major buffer: set bits become opaque black ARGB and clear bits opaque white.
        val pixels = IntArray(200 * 200)
        for (y in 0 until 200) {
            for (x in 0 until 200) {
                pixels[y * 200 + x] = if (output.get(x, y)) -0x1000000 else -0x1
            }
        }
        bitmap.setPixels(pixels, 0, 200, 0, 0, 200, 200)
        // Display the QR code in the ImageView
        qrArea?.setImageBitmap(bitmap)
    }
    /**
     * Click handler that toggles the password field between masked and plain text and dims the eye
     * button while the text is masked.
     */
    fun ShowHidePass(view: View) {

        if(view.id ==R.id.show_pass_btn){
            // Masked now, so the button goes fully opaque and the text is shown.
            if (passwordInput.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                showHidePassButton.alpha= 1f
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }

            else{
                showHidePassButton.alpha= 0.5f
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }


        }

    }
    public override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // The optional fullBlown extra defaults to false when missing, which chooses the basic
        // layout if the player flag is also set.
        var fullBlown = intent.extras?.getBoolean("fullBlown")?:false
        Timber.d("on create fullBlownRegister ${fullBlown}")
        super.onCreate(savedInstanceState)
        // The layout must be set before any lazy view is touched below, because each view caches
        // its first lookup.
        if (PlayerActivity.keepScreenAliveWhenWaiting && ! fullBlown) {
            setContentView(R.layout.fullscreen_user_register_basic_via_web)
            sendToPhoneButton.setOnClickListener(RegisterClickListener(this, 0))
            showTvWayButton.setOnClickListener(RegisterClickListener(this, 1))
            showQrWayButton.setOnClickListener(RegisterClickListener(this, 2))
            // Focus starts on this button so the screen can be driven without touching it.
            showTvWayButton.requestFocus()
        }
        else {
            setContentView(R.layout.fullscreen_user_register)
            regenerateButton.setOnClickListener(RegisterClickListener(this, 3))
            // The QR view must already be inflated by the setContentView just above.
            showQrCode()
            registerButton.setOnClickListener(RegisterClickListener(this, 4))

        }

        // Makes links in the web-link text clickable; the safe call skips it when that view is
        // absent from the chosen layout.
        weblinkText?.setMovementMethod(LinkMovementMethod.getInstance());
        // Shows the keyboard on entry and pans the window rather than resizing it.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )


        passwordInput.apply {

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // Do nothing
                }

                override fun onTextChanged(s: CharSequence?, before: Int, start: Int, count: Int) {
                    val input: String = s.toString()

                    // Example: "abc" gets the length message; "abcd" passes this check but fails
                    // the pattern, which also needs eight or more characters with a lower, an
                    // upper, a digit and one of @$!%*?&.
                    if (input.length < minPasswordLength) {
                        messageError.text  = buildString() {
                            append("Password must be at least ")
                            append(minPasswordLength)
                            append(" characters")
                        }
                    } else {
                        val passwordRegex = Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@\$!%*?&])[A-Za-z\\d@\$!%*?&]{8,}\$")
                        if (!input.matches(passwordRegex)) {
                            messageError.text = "Suggest using uppercase, lowercase, numbers, and special characters"
                        } else {

                            // Only a fully matching password such as "Abcdef1!" clears and hides
                            // the message.
                            messageError.text = ""
                            messageError.visibility = View.GONE

                            // Returning here skips the VISIBLE line below, which applies only to
                            // the two failure branches.
                            return // Exit the method if validation passes
                        }
                    }
                    messageError.visibility = View.VISIBLE
                }

                override fun afterTextChanged(s: Editable?) {
                    // Do nothing
                }
            })

        }


        // The checkbox, background touch and keyboard done action are routed to handler objects
        // that receive this activity.
        acceptTermsCheckBox.setOnCheckedChangeListener(CheckedChangeListener(this, 1))

        backgroundLayout.setOnTouchListener(TouchListener(this, 1))
        passwordInput.setOnEditorActionListener(EditorActionListener(this))

    }

    override fun onStart() {
        Timber.d("onStart")
        // The coroutine is tied to the activity's lifecycle scope; the handle is kept so onStop
        // can cancel it.
        registerStatusJob = lifecycleScope.launch {
            Timber.d("started as ${mainViewModel.registerStatus.value}")
            // Each emitted status replaces the message text; the collector runs until onStop
            // cancels it.
            mainViewModel.registerStatus.collect {
                Timber.d("statusixing")
                when (it) {
                    is RegisterStatus.Idle -> {
                        messageError.visibility = View.VISIBLE

                        messageError.text = "..."
                    }
                    is RegisterStatus.Loading -> {
                        messageError.visibility = View.VISIBLE

                        messageError.text = "attempting connection to server, please wait"
                    }
                    is RegisterStatus.Success -> {
                        messageError.visibility = View.VISIBLE
                        messageError.text = "registered as ${it.message}"
                        Timber.d("apparent success")
                        // Closes the screen right after the success text is set.
                        finish()
                    }
                    is RegisterStatus.Failure -> {
                        messageError.visibility = View.VISIBLE

                        // Timeouts and unresolved hosts get fixed hints; any other error shows its
                        // localized message.
                        when (it.error) {
                            is SocketTimeoutException -> {
                                messageError.text = "Connection timed out. Check internet connection or try again later. "

                            }
                            is UnknownHostException -> {

                                messageError.text = "Unable to connect to server. Please try again later."
                            }
                            else -> {
                                messageError.text = "Registration failed: ${it.error.localizedMessage}"
                            }
                        }
                    }
                    else -> {
                        Timber.e("else mmmofo")
                        messageError.visibility = View.VISIBLE

                        messageError.text = "something failed"
                    }
                }
            }
        }
        super.onStart()
    }

    override fun onStop() {
        // Stops status updates while the activity is stopped; the next onStart launches a new
        // collector.
        registerStatusJob?.cancel()
        registerStatusJob = null
        super.onStop()
    }

}
