// Stand-in for the platform's internal controller base: JSON response writing.
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class DIPInternalControllerBase {
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        resp.setContentType("application/json; charset=utf-8");
        resp.getWriter().write(JSON.json(data));
    }
}
