package com.velrovia.teamup.connection.client;

import android.text.TextUtils;

import com.velrovia.teamup.model.AlarmNumber;
import com.velrovia.teamup.model.User;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface TeamTelephoneClient {
    @GET("/login")
    Map<String, String> login(@Query("uuid") String uuid,
                              @Query("pass") String pass);

    @GET("/team/{teamId}")
    TeamDTO getTeamById(@Path("teamId") String teamId);

    @GET("/team")
    List<TeamDTO> getTeams(@Query("strict") boolean strict);


    /**
     * Get all users of a team from the destination app server.
     *
     * @param teamUuid uuid of the team whose users are requested
     * @return List of users
     */
    @GET("/team/status/{teamUuid}")
    List<UserDTO> getUsers(@Path("teamUuid") String teamUuid);

    @GET("/acl")
    Map<String, Object> getAcl();

    @GET("/clients/{clientUuid}/reports")
    List<ReportDTO> getAllReports(@Path("clientUuid") String clientUuid);

    /**
     * Create a report on the app server.
     * The result contains the uuid if the operation succeeded or an error message if it failed.
     *
     * @param clientUuid of client to create a report for
     * @param reportDto to send
     * @return newly created uuid if success
     */
    @POST("/clients/{clientUuid}/reports")
    CreateResult createReport(@Path("clientUuid") String clientUuid, @Body ReportDTO reportDto);

    /**
     * Create a task on the app server.
     * The result contains the uuid if the operation succeeded or an error message if it failed.
     *
     * @param taskDto to send
     * @return newly created uuid if success
     */
    @POST("/tasks")
    CreateResult createTask(@Body TaskDTO taskDto);

    @GET("/client/{clientUuid}")
    ClientDTO getClient(@Path("clientUuid") String clientUuid);

    @GET("/team/member/{userUuid}")
    UserDTO getUser(@Path("userUuid") String userUuid);

    @PUT("/team/member")
    Response changeOwnUser(@Body UserDTO userDto);

    @GET("/team/member")
    User getOwnUser();

    @GET("/client/team/{teamUuid}")
    List<ClientDTO> getClients(@Path("teamUuid") String teamUuid);

    @GET("/alarmNumbers")
    List<AlarmNumber> getOrganizationAlarmNumbers();

    @POST("/client/callClient/{clientUuid}")
    Response callClient(@Path("clientUuid") String clientUuid);

    @POST("/client/callRelationOfClient/{phoneNumber}")
    Response callPhoneNumber(@Path("phoneNumber") String phoneNumber);

    @POST("/team/callTeam/{userUuid}")
    Response callTeamMember(@Path("userUuid") String userUuid);

    @GET("/client/{clientUuid}/photo")
    Response getClientAvatar(@Path("clientUuid") String clientUuid);

    @POST("/client/{clientUuid}/photo")
    @Multipart
    Response uploadClientAvatar(@Path("clientUuid") String clientUuid,
                                @Part("file") TypedFile file);

    @PUT("/client/{clientUuid}")
    Response updateClient(@Path("clientUuid") String clientUuid,
                          @Body ClientDTO client);

    @PUT("/clients/{clientUuid}/reports/{reportUuid}")
    Response updateReport(@Path("clientUuid") String clientUuid,
                          @Path("reportUuid") String reportUuid,
                          @Body ReportDTO report);

    @PUT("/tasks/{taskUuid}")
    Response updateTask(@Path("taskUuid") String taskUuid,
                        @Body TaskDTO task);

    @PUT("/tasks/{taskUuid}/{field}")
    Response updateTask(@Path("taskUuid") String taskUuid, @Path("field") String field);

    @PUT("/tasks/{taskUuid}/{field}")
    Response updateTask(@Path("taskUuid") String taskUuid, @Path("field") String field, @Body Object value);

    @POST("/clients/{clientUuid}/reports/{reportUuid}/media")
    @Multipart
    ReportMediaDTO postReportMedia(@Path("clientUuid") String clientUuid,
                 @Path("reportUuid") String reportUuid,
                 @Part("file") TypedFile file);

    @GET("/clients/{clientUuid}/reports/{reportUuid}")
    ReportDTO.ReportWithMediaDTO getReport(@Path("clientUuid") String clientUuid, @Path("reportUuid") String reportUuid);

    @GET("/clients/{clientUuid}/reports/{reportUuid}/media")
    List<ReportMediaDTO> getReportMedia(@Path("clientUuid") String clientUuid, @Path("reportUuid") String reportUuid);

    @GET("/team/teamMessage/{teamUuid}")
    List<MessageDTO> getTeamMessages(@Path("teamUuid") String teamUuid, @Query("since") long since);

    @POST("/team/teamMessage/{teamUuid}")
    CreateResult sendTeamMessage(@Path("teamUuid") String teamUuid, @Body MessageDTO message);

    @PUT("/team/{teamId}/teamMessage/{messageId}")
    Object updateTeamMessage(@Path("teamId") String teamId, @Path("messageId") String messageId, @Body Map<String, String> status);

    @POST("/team/member/{userUuid}/photo")
    @Multipart
    Response uploadUserAvatar(@Path("userUuid") String userUuid,
                              @Query("square") boolean square,
                              @Part("file") TypedFile file);

    @GET("/team/{teamId}/teamTelephone")
    TeamPhoneResponse getTeamTelephoneConfig(@Path("teamId") String teamId);

    /**
     * Get the slots between the given times from the destination app server.
     *
     * @param startTime the start date in milliseconds since epoch
     * @param endTime the end date in milliseconds since epoch
     * @param type type of the slots
     * @return List of slots
     */
    @GET("/slots")
    List<SlotDTO> getSlots(@Query("start") long startTime, @Query("end") long endTime, @Query("type") String type);

    /**
     * Get the slots of a user between the given times from the destination app server.
     *
     * @param userId uuid of the user
     * @param startTime the start date in milliseconds since epoch
     * @param endTime the end date in milliseconds since epoch
     * @param type type of the slots
     * @param teamId id of the team
     * @return List of slots
     */
    @GET("/askatars/{uuid}/slots")
    List<SlotDTO> getSlotsByUserId(@Path("uuid") String userId, @Query("start") long startTime, @Query("end") long endTime, @Query("type") String type,
                                    @Query("teamId") String teamId);


    /**
     * Send a new slot of a user to the app server.
     *
     * @param userId uuid of the user
     * @param teamId id of the team
     * @param slotDto to send
     * @return response of the server
     */
    @POST("/askatars/{uuid}/slots")
    Response setSlot(@Path("uuid") String userId, @Query("teamId") String teamId, @Body SlotDTO slotDto);

    /**
     * Get the tasks of the current user from the app server.
     *
     * @return List of tasks
     */
    @GET("/tasks/mine")
    List<TaskDTO> getMyTasks();

    /**
     * Retrieve the tasks of the team with the requested uuid.
     *
     * @param team_uuid uuid of the team for which all tasks are to be found.
     * @return List of tasks
     */
    @GET("/tasks/team/{team_uuid}")
    List<TaskDTO> getTeamTasks(@Path("team_uuid") String team_uuid);

    /**
     * Retrieve the task with the requested uuid.
     *
     * @param taskUuid uuid of the task
     * @return the task
     */
    @GET("/tasks/{taskUuid}")
    TaskDTO getTask(@Path("taskUuid") String taskUuid);

    /**
     * Result of a create operation
     */
    public static class CreateResult {
        /**
         * Null if the operation succeeded. Else the reason of failure.
         */
        public String error;

        /**
         * uuid of the created resource, or null if the insertion failed
         */
        public String result;

        public boolean hasUuid() {
            return !TextUtils.isEmpty(result);
        }

        public boolean hasError() {
            return !TextUtils.isEmpty(error);
        }
    }

    public class TeamPhoneResponse {
        public String phoneNumber;
        public String phoneNumberAlias;
        public String adapterId;
    }
}
