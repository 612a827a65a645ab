/*
 * Declares four generic HTTP calls that Retrofit turns into requests. Each takes a per-call URL
 * through @Url and a header map, plus either a query map (GET) or a raw body (PUT, POST). Each
 * call emits the whole Response with an unparsed ResponseBody as a Flowable, so status codes and
 * headers stay visible to the caller.
 */
package cn.valbetor.tiny.net.http;

import io.reactivex.Flowable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * http 服务接口
 */
public interface ApiService {


    @GET()
    Flowable<Response<ResponseBody>> getResource(@Url String url,
                                            @HeaderMap Map<String, String> header,
                                             @QueryMap Map<String, String> params

    );
    @PUT()
    Flowable<Response<ResponseBody>> putResource(@Url String url,
                                             @HeaderMap Map<String, String> header,
                                             @Body RequestBody body);

    /**
     * Carries only a URL and headers, with no query map and no body.
     */
    @DELETE()
    Flowable<Response<ResponseBody>> deleteResource(@Url String url,
                                                    @HeaderMap Map<String, String> header
                                                    );
    @POST()
    Flowable<Response<ResponseBody>> postResource(@Url String url,
                                             @HeaderMap Map<String, String> header,
                                             @Body RequestBody body);
}
