/*
 * Wraps the OCR certificate endpoints of the upload-configured ApiService. Each method turns its
 * arguments into a request map or multipart parts and returns the service's LiveData unchanged, so
 * callers observe the server reply directly. uploadPhoto and commitCertificate both carry an
 * ocrCertificateId alongside memberId and the certificate type. The ViewModel keeps no state
 * beyond the service instance.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.model.NewORCAuthBean

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class OCRViewModel : ViewModel() {
    /**
     * Created through createUpload rather than create, so every call here goes through that
     * client, not only the photo upload.
     */
    private var mApiService = ApiClient.createUpload(ApiService::class.java)

    /**
     * 初始化ocr
     */
    fun initOCR(memberId:String, idType:String,version:Int): LiveData<BaseBean<Map<String, Any>>> {
        val map = mutableMapOf<String, Any>()
        map["certificateType"] = idType
        map["memberId"] = memberId
        // Version 0 selects template "2020"; every other value, such as 1 or -1, selects "2022".
        if(version==0){
            map["templateVersion"] = "2020"
        }else{
            map["templateVersion"] = "2022"
        }
        return mApiService.initOCR(
            map
        )
    }

    fun getNewOCRInfo(memberId:String): LiveData<BaseBean<NewORCAuthBean>> {
        return mApiService.getNewAuthenticateInfo(
            memberId
        )
    }


    /**
     * 上传相片
     */
    fun uploadPhoto(idType:String,imageType:String,memberId:String,ocrCertificateId:String,file: String): LiveData<BaseBean<Map<String, Int>>> {
        // Each text field becomes its own text/plain part, so it travels as a plain form field
        // beside the file.
        val requestBodyMap = mutableMapOf<String, RequestBody>()
        requestBodyMap["certificateType"] = convertRequestBody(idType)
        requestBodyMap["imageType"] = convertRequestBody(imageType)
        requestBodyMap["memberId"] = convertRequestBody(memberId)
        requestBodyMap["ocrCertificateId"] = convertRequestBody(ocrCertificateId)
        //对象类型---参数
        val photoFile = File(file)
        // Precondition: file must name a readable file, because OkHttp reads its bytes when the
        // request body is written, not here. The file goes under the part name "file" with its own
        // file name and a wildcard media type.
        val requestFile = RequestBody.create("*/*".toMediaTypeOrNull(), photoFile)
        val formData = MultipartBody.Part.createFormData("file", photoFile.name, requestFile)

        return mApiService.uploadOcrPhoto(
            requestBodyMap,
            formData
        )
    }
    private fun convertRequestBody(param: String): RequestBody {
        return RequestBody.create("text/plain".toMediaTypeOrNull(), param)
    }


    /**
    提交证件
     */
    fun commitCertificate(certificateType:String,isAuthorizedToNam:Int, memberId:String,
                          ocrCertificateId:String): LiveData<BaseBean<Map<String, Int>>> {
        val map = mutableMapOf<String, Any>()
        map["certificateType"] = certificateType
        // isAuthorizedToNam is sent as a number, while the other fields are strings.
        map["isAuthorizedToNam"] = isAuthorizedToNam
        map["memberId"] = memberId
        map["ocrCertificateId"] = ocrCertificateId
        return mApiService.commitCertificate(
            map
        )
    }


}
