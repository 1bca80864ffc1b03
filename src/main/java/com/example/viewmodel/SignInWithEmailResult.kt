package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Email + password sign-in through Supabase.
 */
internal suspend fun AppViewModel.signInWithEmailResult(
    email: String,
    password: String,
): Result<SupabaseApi.Session> = SupabaseApi.signIn(email, password)
