/*
 * Turns the mat that awaitLogo yields into storable PNG bytes and judges it against the first
 * stored row of the same name and scale. It PNG-encodes the mat, then decodes and converts it back
 * with the steps tryResurrectBrigadeFromDb uses. The grab is marked resurrectable, and gets image
 * and imageHash, only if that round trip reproduces the original bytes. Results come back through
 * the two flag refs, and a null mat leaves both false.
 */
package com.dradario.relaxoplayer.actors

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dradario.relaxoplayer.logoroomdb.MyLogoEnt
import java.security.MessageDigest
import java.util.Arrays
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacv.AndroidFrameConverter
import org.bytedeco.javacv.OpenCVFrameConverter
import org.bytedeco.opencv.global.opencv_imgcodecs
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import timber.log.Timber

object SaveLogoWorker {
    suspend fun run(scope:CoroutineScope, list: List<MyLogoEnt>, ent: MyLogoEnt, service: LogoDiscoveryHunterService, overwrite: Boolean, tooShakyFlag: Ref.BooleanRef, resurrectableFlag: Ref.BooleanRef) {
        val deferred =
            scope.async {
                service.awaitLogo(ent)
            }
        // awaitLogo's result is cast to a CompletableFuture, and get() blocks this IO thread until
        // the mat arrives.
        when (val endResult = (deferred.await() as CompletableFuture<*>).get() as Mat?) {
            null -> Timber.e("failed to grab logo from minion this tim3 ")
            else -> {
                // The buffer is sized to the encoded PNG length reported by imencode.
                val encoded = BytePointer()
                opencv_imgcodecs.imencode(".png",endResult,encoded)
                val tempBuff = ByteArray(encoded.limit().toInt())
                encoded.get(tempBuff)
                encoded.close()

                Timber.d("endResult size " + tempBuff.size + " .. " + tempBuff.get(0).toInt())
                Timber.d("theLogoBeingUsed " + endResult)


                val theLogoBeingUsedPartB = BitmapFactory.decodeByteArray(tempBuff,0,tempBuff.size)
                val mutableBmp = theLogoBeingUsedPartB.copy(Bitmap.Config.ARGB_8888, true)
                val androidConverter = AndroidFrameConverter()
                val toMatConverter = OpenCVFrameConverter.ToMat()
                val frame = androidConverter.convert(mutableBmp)

                val myFrame = toMatConverter.convert(frame)
                val rgbaMat = Mat(theLogoBeingUsedPartB.height, theLogoBeingUsedPartB.width, endResult.type())
                opencv_imgproc.cvtColor(myFrame, rgbaMat, 6)
                androidConverter.close()
                toMatConverter.close()


                    // The first stored row lends its id to ent. When its hash differs, dateCreated
                    // is kept and, unless overwrite is set, a grab with more shakiness or fewer
                    // satisfied counts is flagged too shaky; for example, shakiness 3 against 2.
                    if(!(list.isEmpty()) && list.size > 0) {
                        ent.id = list[0].id
                        if(service.hashMat(endResult) != list[0].imageHash) {
                            ent.dateCreated = list[0].dateCreated
                            if(!overwrite && (ent.shakinessCount > list[0].shakinessCount ||
                                ent.satisfiedCount < list[0].satisfiedCount)) {
                                Timber.d("too shakey to save over the top")

                                tooShakyFlag.element = true
                            } else {
                                Timber.d("we will be saving over the top of an old grab and extending the expiry")
                            }

                        }
                    }



                    var data = ByteArray((rgbaMat.total()).toInt())
                    val data2 = ByteArray((endResult.total()).toInt())
                    rgbaMat.data().get(data)
                    endResult.data().get(data2)

                    // compare MD5 digests of the converted and the original pixel data
                    val messageDigest = MessageDigest.getInstance("MD5")
                    // digest() resets the MessageDigest, so reusing it for the second array gives
                    // an independent result.
                    val thumbA = messageDigest.digest(data)
                    val thumbB = messageDigest.digest(data2)

                    // Equal digests mean the PNG round trip plus conversion reproduces the
                    // original bytes, the same condition tryResurrectBrigadeFromDb later checks
                    // with hashOfMat.
                    val isSimmilarToSelfRessurect = Arrays.equals(thumbA,thumbB)

                Timber.d("isSimmilar to self-ressurect " + isSimmilarToSelfRessurect)

                if(isSimmilarToSelfRessurect) {

                        resurrectableFlag.element = true

                    Timber.d("you have a resurrectable logo image scheme " + rgbaMat.hashCode())
                    // Only a resurrectable grab gets image and imageHash, which
                    // myDBsaveThisPrimaryLogo needs before it inserts.
                    ent.image = tempBuff
                    ent.imageHash = service.hashMat(endResult)
                }
                else {
                   Timber.e("unresurrectable scheme h:" + theLogoBeingUsedPartB.height + " r:" + endResult.rows())
                   Timber.e("unresurrectable scheme w:" + theLogoBeingUsedPartB.width + " c:" + endResult.cols())
                   Timber.e("unresurrectable scheme endch:" + rgbaMat.channels() + " startch:" + endResult.channels())
                }
            }
        }

    }


}
