package app.network

import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import com.symetro.passenger.network.ApiResponse
import app.util.LoginTokenStore
import app.util.RequestSigner
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException

object ApiMethods {

    /**
     * Runs one request and turns any thrown error but a cancellation into an ApiResponse, so callers
     * never see another exception from the block.
     */
    suspend fun apiCall(
        block: suspend () -> ApiResponse<Any>
    ): ApiResponse<Any> {
        return try {
            block()
        } catch (t: Throwable) {
            // A cancelled caller stays cancelled.
            if (t is CancellationException) throw t
            // HTTP error statuses are reported the same way as DNS and connect failures, with
            // "1000". Timeouts get "7777", and everything else gets "8888".
            val (errCd, messRes ) = when (t) {
                is HttpException,
                is UnknownHostException,
                is ConnectException -> {
                    Pair("1000", R.string.connection_fail)
                }
                is SocketTimeoutException -> {
                    Pair("7777", R.string.connection_timeout)
                }
                else -> {
                    Pair("8888", R.string.sys_error)
                }
            }
            // status is "8888" for every caught failure. Only errorCode and errorMsg tell the failure
            // kinds apart.
            val apiResponse  = ApiResponse<Any>(
                status = "8888",
                errorCode = errCd,
                errorMsg = KTApplication.getInstance().applicationContext.getString(messRes),
                jsonResult = mapOf("" to "")
            )
            apiResponse
        }
    }

    /**
     * 取消訂單
     *
     * @param tradeNo 訂單各端對應id
     * @param cancelResult 取消訂單原因
     * @param cancelRemark 取消訂單備註
     */
    suspend fun cancelOrder(
        tradeNo: String,
        cancelResult: String,
        cancelRemark: String
    ): ApiResponse<Any> {
        val passengerId = getPassengerId()
        val passengerToken = getPassengerToken()
        // sortedMapOf orders keys by natural String order, so the signer sees the same sequence
        // whatever the insertion order. Here that is CancelRemark, CancelResult, Passenger_ID,
        // Passenger_Token, TradeNO. The keys and values must match the fields sent below.
        val paramMapSign = sortedMapOf<String, Any>(Pair("Passenger_ID",passengerId),
            Pair("Passenger_Token", passengerToken),
            Pair("TradeNO", tradeNo),
            Pair("CancelResult", cancelResult),
            Pair("CancelRemark", cancelRemark))

        // The sign is computed inside the block, so a failure in RequestSigner.buildSignString is also returned
        // as an ApiResponse.
        return apiCall {
            ApiClient.instance.apiService.cancelOrder(
                passengerId,
                passengerToken,
                RequestSigner.buildSignString(paramMapSign),
                tradeNo,
                cancelResult,
                cancelRemark
            )
        }
    }


    /**
     * 取得訊息列表
     *
     * @param pageSize 	每一頁上限
     * @param pageIndex 頁數
     * @param informationType 訊息類型
     */
    suspend fun getInformationMessage(pageSize: Int, pageIndex: Int, informationType: Int
    ): ApiResponse<Any> {
        val passengerId = getPassengerId()
        val passengerToken = getPassengerToken()
        // PageSize, PageIndex and InformationType are stored as Int in the map, while the other
        // values are Strings.
        val paramMapSign = sortedMapOf<String, Any>(Pair("Passenger_ID",passengerId),
            Pair("Passenger_Token", passengerToken),
            Pair("PageSize", pageSize),
            Pair("PageIndex", pageIndex),
            Pair("InformationType", informationType))
        return apiCall {
            ApiClient.instance.apiService.getInformationMessages(
                passengerId,
                passengerToken,
                RequestSigner.buildSignString(paramMapSign),
                pageSize,
                pageIndex,
                informationType
            )
        }
    }

    fun getPassengerId(): String {
        return LoginTokenStore.getPassengerId()
    }

    /**
     * 取得會員資料
     *
     */
    suspend fun getMemberInfo (): ApiResponse<Any> {
        val passengerId = getPassengerId()
        val passengerToken = getPassengerToken()
        // With only the id and token, the signature covers just those two fields.
        val paramMapSign = sortedMapOf<String, Any>(Pair("Passenger_ID",passengerId),
            Pair("Passenger_Token", passengerToken))
        return apiCall {
            ApiClient.instance.apiService.getPassengerData(
                passengerId,
                passengerToken,
                RequestSigner.buildSignString(paramMapSign)
            )
        }
    }


    // Falls back to a fixed token when no passenger token is stored
    fun getPassengerToken(): String {
        // The same stored values feed both the signed map and the request, so they are read once
        // per call.
        val token = LoginTokenStore.getAccessToken()
        return token.ifEmpty { "sm6et4Nqin0XtBUKad6jzA==" }
    }

    /**
     * 取得訂單詳細資料
     *
     * @param tradeNo 訂單編號
     */
    suspend fun getOrderDetail(tradeNo: String): ApiResponse<Any> {
        val passengerId = getPassengerId()
        val passengerToken = getPassengerToken()
        val paramMapSign = sortedMapOf<String, Any>(Pair("Passenger_ID",passengerId),
            Pair("Passenger_Token", passengerToken),
            Pair("TradeNO", tradeNo))
        return apiCall {
            ApiClient.instance.apiService.getOrderDetail(
                passengerId,
                passengerToken,
                RequestSigner.buildSignString(paramMapSign),
                tradeNo
            )
        }
    }

    /**
     * 取得訂單列表
     *
     * @param pageSize  	每一頁上限
     * @param pageIndex 頁數
     * @param orderStatus 訂單狀態
     */
    suspend fun getOrderList(pageSize: Int, pageIndex: Int, orderStatus: String): ApiResponse<Any> {
        val passengerId = getPassengerId()
        val passengerToken = getPassengerToken()
        val paramMapSign = sortedMapOf<String, Any>(Pair("Passenger_ID",passengerId),
            Pair("Passenger_Token", passengerToken),
            Pair("PageSize", pageSize),
            Pair("PageIndex", pageIndex),
            Pair("OrderStatus", orderStatus))
        // Unlike the other methods, the sign is built outside apiCall. An exception from
        // RequestSigner.buildSignString therefore reaches the caller instead of becoming an error response.
        val sign = RequestSigner.buildSignString(paramMapSign)
        return apiCall {
            ApiClient.instance.apiService.getOrderList(
                passengerId,
                passengerToken,
                sign,
                pageSize,
                pageIndex,
                orderStatus
            )
        }
    }


    /**
     * 評論訂單
     *
     * @param star 給評星星
     * @param comment 評論文字
     * @param tradeNo 訂單各端對應id
     */
    suspend fun orderComment(star: Int, comment: String, tradeNo: String): ApiResponse<Any> {
        val passengerId = getPassengerId()
        val passengerToken = getPassengerToken()
        val paramMapSign = sortedMapOf<String, Any>(Pair("Passenger_ID",passengerId),
            Pair("Passenger_Token", passengerToken),
            Pair("Star", star),
            Pair("Comment", comment),
            Pair("TradeNO", tradeNo))
        return apiCall {
            ApiClient.instance.apiService.commentOrder(
                passengerId,
                passengerToken,
                RequestSigner.buildSignString(paramMapSign),
                star,
                comment,
                tradeNo
            )
        }
    }



    /**
     * 再次預約
     *
     * @param tradeNo 訂單各端對應id
     * @param changeImmediate 立即叫車設定
     * @param closeOrder 取消原訂單設定
     */
    suspend fun resendOrder(tradeNo: String, changeImmediate: Int, closeOrder: Int): ApiResponse<Any> {
        val passengerId = getPassengerId()
        val passengerToken = getPassengerToken()
        val paramMapSign = sortedMapOf<String, Any>(Pair("Passenger_ID",passengerId),
            Pair("Passenger_Token", passengerToken),
            Pair("TradeNO", tradeNo),
            Pair("ChangeImmediate", changeImmediate),
            Pair("CloseOrder", closeOrder))
        return apiCall {
            ApiClient.instance.apiService.resendOrder(
                passengerId,
                passengerToken,
                RequestSigner.buildSignString(paramMapSign),
                tradeNo,
                changeImmediate,
                closeOrder
            )
        }
    }

    /**
     * 取得驗證碼
     *
     * @param sendType 	驗證碼類型
     * @param tel 認證電話
     * @param token 乘客 token
     */
    suspend fun sendVerificationCode(sendType: Int, tel: String, token: String): ApiResponse<Any> {
        val passengerId = getPassengerId()
        // This uses the caller's token rather than getPassengerToken(), both in the signature and
        // in the request, so the stored token and its fallback are never used here.
        val paramMapSign = sortedMapOf<String, Any>(
            "Passenger_ID" to passengerId,
            "Passenger_Token" to token,
            "SendType" to sendType,
            "Tel" to tel
        )
        return apiCall {
            ApiClient.instance.apiService.sendVerificationCode(
                passengerId,
                token,
                RequestSigner.buildSignString(paramMapSign),
                sendType,
                tel
            )
        }
    }
}
