/*
 * Declares the passenger-side HTTP endpoints as Retrofit suspend functions, each a POST to a path
 * under Passenger/ that returns the server's ApiResponse<Any> wrapper. All but uploadPicture send
 * their arguments as URL-encoded form fields, while uploadPicture sends a multipart body. Every
 * call except register sends Passenger_ID, and every call sends Passenger_Token and a signature
 * field. The interface does not compute the signature, so callers must produce it first, as
 * uploadUserImg does in this package. Results stay untyped (Any), so the caller parses the
 * payload.
 */
package app.network

import com.symetro.passenger.network.ApiResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface PassengerApi {
    /**
     * A suspend function that returns the body type throws on a non-2xx response or a network
     * failure instead of returning an ApiResponse, so callers need to catch. Int arguments such as
     * osType are sent as their decimal text.
     */
    @FormUrlEncoded
    @POST("Passenger/CheckAppVersion")
    suspend fun checkAppVersion(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("OSType") osType: Int,
        @Field("CurrentVer") currentVer: String,
    ): ApiResponse<Any>

    /**
     * Both update-time values are passed through as plain strings. Nothing here parses or checks
     * their format.
     */
    @FormUrlEncoded
    @POST("Passenger/GetBaseInfo")
    suspend fun getBaseInfo(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("AD_UpdateDateTime") adUpdateDateTime: String,
        @Field("Remark_UpdateDateTime") remarkUpdateDateTime: String,
    ): ApiResponse<Any>

    /**
     * latlng is one preformatted string, so the caller joins latitude and longitude itself.
     * result_type, region and language are forwarded verbatim.
     */
    @FormUrlEncoded
    @POST("Passenger/geocoding")
    suspend fun geocode(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("latlng") location: String,
        @Field("result_type") result_type: String,
        @Field("region") region: String,
        @Field("language") language: String,
    ): ApiResponse<Any>

    /**
     * Password travels as a form field in the request body, so it is protected only by the
     * transport the client is configured with.
     */
    @FormUrlEncoded
    @POST("Passenger/PassengerLogin")
    suspend fun login(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("Tel") tel: String,
        @Field("Password") password: String,
        @Field("Device_Type") deviceType: Int,
        @Field("Device_Token") deviceToken: String,
    ): ApiResponse<Any>

    /**
     * This is the only call without Passenger_ID, yet it still needs a token and signature. Its
     * code goes under the key VerificationCode, not the SMSCode key used by editBoundTel and
     * forgotPassword.
     */
    @FormUrlEncoded
    @POST("Passenger/Register")
    suspend fun register(
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("Tel") tel: String,
        @Field("NickName") nickname: String,
        @Field("Gender") gender: String,
        @Field("Password") password: String,
        @Field("VerificationCode") verificationCode: String,
        @Field("Device_Type") deviceType: Int,
        @Field("Device_Token") deviceToken: String,
    ): ApiResponse<Any>

    /**
     * The form key here is DeviceType, without the underscore in the Device_Type key that login
     * and register use.
     */
    @FormUrlEncoded
    @POST("Passenger/Logout")
    suspend fun logout(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("DeviceType") deviceType: Int,
    ): ApiResponse<Any>

    /**
     * SendType is an Int code whose meaning is set outside this interface, and Tel is the number
     * the code is requested for.
     */
    @FormUrlEncoded
    @POST("Passenger/SendVerificationCode")
    suspend fun sendVerificationCode(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("SendType") sendType: Int,
        @Field("Tel") tel: String,
    ): ApiResponse<Any>

    /**
     * The Tel key carries the new number being bound, sent together with Password and SMSCode.
     */
    @FormUrlEncoded
    @POST("Passenger/EditBindTel")
    suspend fun editBoundTel(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("Tel") newBoundTel: String,
        @Field("Password") password: String,
        @Field("SMSCode") smsCode: String,
    ): ApiResponse<Any>

    /**
     * This call sends only the three common fields, so the passenger is identified solely by
     * Passenger_ID and the token.
     */
    @FormUrlEncoded
    @POST("Passenger/GetPassengerData")
    suspend fun getPassengerData(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
    ): ApiResponse<Any>

    @Multipart
    @POST("Passenger/PassengerUploadPicture")
    suspend fun uploadPicture(
        @Part("Passenger_ID") passengerId: RequestBody,
        @Part("Passenger_Token") passengerToken: RequestBody,
        @Part("signature") signature: RequestBody,
        @Part img: MultipartBody.Part,
    ): ApiResponse<Any>

    /**
     * newPassword is sent under the key Password, next to OldPassword.
     */
    @FormUrlEncoded
    @POST("Passenger/UpdatePassword")
    suspend fun updatePassword(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("OldPassword") oldPassword: String,
        @Field("Password") newPassword: String,
    ): ApiResponse<Any>

    /**
     * Unlike updatePassword, this call proves identity with Tel and SMSCode instead of the old
     * password. The new password again goes under Password.
     */
    @FormUrlEncoded
    @POST("Passenger/ForgotPassword")
    suspend fun forgotPassword(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("Tel") tel: String,
        @Field("SMSCode") smsCode: String,
        @Field("Password") newPassword: String,
    ): ApiResponse<Any>

    /**
     * Logo is a string field, not a file. Image bytes can only be sent through uploadPicture's
     * multipart body.
     */
    @FormUrlEncoded
    @POST("Passenger/EditPassengerData")
    suspend fun editPassengerData(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("NickName") nickname: String,
        @Field("Gender") gender: String,
        @Field("Logo") logo: String,
    ): ApiResponse<Any>

    /**
     * The page is chosen by PageSize and PageIndex, and nothing here fixes whether PageIndex
     * counts from 0 or 1. InformationType is an Int filter.
     */
    @FormUrlEncoded
    @POST("Passenger/GetInformationMessage")
    suspend fun getInformationMessages(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("PageSize") pageSize: Int,
        @Field("PageIndex") pageIndex: Int,
        @Field("InformationType") informationType: Int,
    ): ApiResponse<Any>

    /**
     * This call needs both InformationID and InformationType, so the caller must keep the type
     * along with the id.
     */
    @FormUrlEncoded
    @POST("Passenger/GetInfoMsgDetail")
    suspend fun getInfoMessageDetail(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("InformationID") messageId: String,
        @Field("InformationType") messageType: Int,
    ): ApiResponse<Any>

    /**
     * Longitude comes before latitude in this signature, so positional callers can easily swap
     * them.
     */
    @FormUrlEncoded
    @POST("Passenger/NearbyCar")
    suspend fun getNearbyCars(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("Longitude") longitude: String,
        @Field("Latitude") latitude: String,
    ): ApiResponse<Any>

    /**
     * This is the largest form. The start, mid and end stops each send a name, detail, longitude,
     * latitude and IssuerLocation string. These are followed by trip options and Int money fields.
     * Every parameter is non-null, so each stop field needs a value even when that stop is unused.
     * ReturnTrip is sent as the text true or false.
     */
    @FormUrlEncoded
    @POST("Passenger/SendOrder")
    suspend fun sendOrder(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("StartLocation") startLocation: String,
        @Field("StartLocationDtl") startLocationDtl: String,
        @Field("StartLongitude") startLongitude: String,
        @Field("StartLatitude") startLatitude: String,
        @Field("StartIssuerLocation") startIssuerLocation: String,
        @Field("MidLocation") midLocation: String,
        @Field("MidLocationDtl") midLocationDtl: String,
        @Field("MidLongitude") midLongitude: String,
        @Field("MidLatitude") midLatitude: String,
        @Field("MidIssuerLocation") midIssuerLocation: String,
        @Field("EndLocation") endLocation: String,
        @Field("EndLocationDtl") endLocationDtl: String,
        @Field("EndLongitude") endLongitude: String,
        @Field("EndLatitude") endLatitude: String,
        @Field("EndIssuerLocation") endIssuerLocation: String,
        @Field("Tunnel") tunnel: Int,
        @Field("OrderType") orderType: Int,
        @Field("TaxiType") taxiType: Int,
        @Field("CarType") carType: String,
        @Field("Stations") stations: Int,
        @Field("PriceSpec") priceSpec: Int,
        @Field("Amount") orderAmount: Int,
        @Field("Surcharges") surcharges: Int,
        @Field("MinAmount") minAmount: Int,
        @Field("RemarkTag") remarkTag: String,
        @Field("ReserveTime") reserveTime: String,
        @Field("ReturnTrip") returnTrip: Boolean,
        @Field("RemarkPayMethod") remarkPayMethod: String,
        @Field("Remark") remarkMessage: String,
        @Field("OrderRange") orderRange: Int,
    ): ApiResponse<Any>

    /**
     * This call targets an existing order by TradeNO. ChangeImmediate and CloseOrder are Int flags
     * whose codes are defined outside this interface.
     */
    @FormUrlEncoded
    @POST("Passenger/ResendOrder")
    suspend fun resendOrder(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("TradeNO") orderNumber: String,
        @Field("ChangeImmediate") changeImmediate: Int,
        @Field("CloseOrder") closeOrder: Int,
    ): ApiResponse<Any>

    /**
     * CancelResult is a String here, while the similar codes in other calls are Ints.
     */
    @FormUrlEncoded
    @POST("Passenger/CancelOrder")
    suspend fun cancelOrder(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("TradeNO") orderNumber: String,
        @Field("CancelResult") cancelResult: String,
        @Field("CancelRemark") cancelRemark: String,
    ): ApiResponse<Any>

    /**
     * The key is spelled TradeNo with a lowercase o, unlike the TradeNO key used by the other
     * order calls.
     */
    @FormUrlEncoded
    @POST("Passenger/GetOrderCarLocation")
    suspend fun getOrderCarLocation(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("TradeNo") orderNumber: String,
    ): ApiResponse<Any>

    /**
     * origin, destination and waypoints are preformatted strings sent unchanged. Like geocode,
     * this call also carries region and language.
     */
    @FormUrlEncoded
    @POST("Passenger/directions")
    suspend fun getDirections(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("origin") origin: String,
        @Field("destination") destination: String,
        @Field("waypoints") waypoints: String,
        @Field("region") region: String,
        @Field("language") language: String,
    ): ApiResponse<Any>

    @FormUrlEncoded
    @POST("Passenger/GetOrderList")
    suspend fun getOrderList(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("PageSize") pageSize: Int,
        @Field("PageIndex") pageNumber: Int,
        @Field("OrderStatus") orderStatus: String?,
    ): ApiResponse<Any>

    /**
     * The order is looked up by the same TradeNO key that resendOrder and cancelOrder use.
     */
    @FormUrlEncoded
    @POST("Passenger/GetOrderDetail")
    suspend fun getOrderDetail(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("TradeNO") orderNumber: String,
    ): ApiResponse<Any>

    /**
     * Star is sent exactly as given, and no range check happens here.
     */
    @FormUrlEncoded
    @POST("Passenger/OrderComment")
    suspend fun commentOrder(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("Star") starRating: Int,
        @Field("Comment") comment: String,
        @Field("TradeNO") orderNumber: String,
    ): ApiResponse<Any>

    /**
     * The shape matches commentOrder, with ComplaintType in place of Star. Both calls share the
     * Comment and TradeNO keys.
     */
    @FormUrlEncoded
    @POST("Passenger/OrderComplaint")
    suspend fun complainOrder(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("ComplaintType") complainType: Int,
        @Field("Comment") comment: String,
        @Field("TradeNO") orderNumber: String,
    ): ApiResponse<Any>

    /**
     * Paging works as in getOrderList, but this call has no status filter.
     */
    @FormUrlEncoded
    @POST("Passenger/GetComplaintList")
    suspend fun getComplaintList(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("PageSize") pageSize: Int,
        @Field("PageIndex") pageNumber: Int,
    ): ApiResponse<Any>

    /**
     * ComplaintID is sent as a string, not a number.
     */
    @FormUrlEncoded
    @POST("Passenger/GetComplaintDetail")
    suspend fun getComplaintDetail(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("ComplaintID") complaintId: String,
    ): ApiResponse<Any>

    /**
     * Only Device_Token changes here. The device type sent at login or registration is not
     * repeated.
     */
    @FormUrlEncoded
    @POST("Passenger/UpdateDeviceToken")
    suspend fun updateDeviceToken(
        @Field("Passenger_ID") passengerId: String,
        @Field("Passenger_Token") passengerToken: String,
        @Field("signature") signature: String,
        @Field("Device_Token") deviceToken: String,
    ): ApiResponse<Any>
}
